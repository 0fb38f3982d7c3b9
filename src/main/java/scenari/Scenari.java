/*
 * Reads ../res/config.json for the device id and broker URI, then connects a Paho client.
 * SubscribeCallback handles incoming messages, using this instance, the two trigger names, an
 * Esecutore and a fresh Automa. Scenari itself only builds topic names and publishes.
 */
package scenari;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.SubscribeCallback;

public class Scenari {

    /**
     * Static and set only in main, so topics built before main runs contain "null" in place of the
     * id.
     */
    private static String id;
    private MqttClient client;

    public Scenari(MqttClient client) {
        this.client = client;
    }

    public static void main(String[] args) throws MqttException, JSONException, IOException {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("../res/config.json"))));
        id = config.getString("id");
        MqttClient client = new MqttClient(config.getString("broker"), MqttClient.generateClientId(), new MemoryPersistence());
        Scenari scenari = new Scenari(client);
        // The callback is set before connect so that no delivery after subscribing is missed.
        client.setCallback(new SubscribeCallback(scenari, config.getString("learn-trigger"), config.getString("attiva-scenari"), new Esecutore(), new Automa()));
        client.connect();
        // Subscribe needs a connected client, so it comes after connect; "gpio/#" matches every
        // subtopic under gpio.
        client.subscribe(new String[] {"to/all", getMqttTree("rpc/", "scenari"), getMqttTree("from/", "gpio/#"),
                getMqttTree("to/", "scenari"), getMqttTree("to/", "scenari/salva")});
    }

    public static String getMqttTree(String prefix, String suffix) {
        // For example, "from/" with id "b827eb000001" and "gpio/#" gives
        // "from/b827eb000001/gpio/#".
        return prefix + id + "/" + suffix;
    }

    public void sendMqttMessage(String topic, String text) throws MqttException {
        // Not retained, with Paho's default QoS; the bytes come from the platform default charset.
        client.publish(topic, new MqttMessage(text.getBytes()));
    }
}
