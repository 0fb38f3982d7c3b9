/*
 * Starts an in-memory Moquette broker at the configured address, launches Scenari.main against it,
 * and drives it over MQTT as an "app" client. Replies on from/#, except gpio topics, are queued in
 * risposte. invia publishes and drains that queue up to the expected topic. All tests share the
 * broker, the running app's mode and the db-scenari folder, so tests that switch learn or
 * antifurto on switch it off again.
 */
package scenari;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

// Gira in target/test-classes: ../res/ e' la copia target/res
public class ScenariTest {

    static final File DB = new File("../res/db-scenari");
    /**
     * The expected topics match only if this equals the id in config.json, because the app builds
     * its topics from that id.
     */
    static final String ID = "b827eb000001";
    static MqttClient app;
    /**
     * Filled from the subscription callback's thread and read with a timed poll.
     */
    static LinkedBlockingQueue<String[]> risposte = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void avvia() throws Exception {
        // Empties the store so that the learn diffs and listing checks start with no scenario
        // files.
        for (File f : DB.listFiles()) f.delete();
        URI indirizzo = new URI(new JSONObject(Files.readString(Paths.get("../res/config.json"))).getString("broker"));
        Properties p = new Properties();
        p.setProperty("host", indirizzo.getHost());
        // Taken from the broker URI, so the configured address must carry an explicit port.
        p.setProperty("port", "" + indirizzo.getPort());
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        // The broker must be listening before Scenari.main calls connect.
        new Server().startServer(new MemoryConfig(p));
        // main returns after subscribing, and Paho's threads keep the app answering.
        Scenari.main(null);
        app = new MqttClient(indirizzo.toString(), "app", new MemoryPersistence());
        app.connect();
        // The test publishes gpio events itself on from/…/gpio/, so those echoes are dropped and
        // only the app's replies are queued.
        app.subscribe("from/#", (t, m) -> { if (!t.contains("/gpio/")) risposte.add(new String[] {t, m.toString()}); });
    }

    // pubblica e raccoglie le risposte fino a quella sul topic atteso; null se non arriva
    static List<String[]> invia(String topic, String payload, String atteso) throws Exception {
        // Drops late replies left by an earlier call.
        risposte.clear();
        app.publish(topic, payload.getBytes(), 1, false);
        List<String[]> ricevute = new ArrayList<>();
        // Each poll waits up to five seconds. With atteso null the loop never runs, so the call
        // returns an empty list at once without waiting.
        for (String[] r; atteso != null && (r = risposte.poll(5, TimeUnit.SECONDS)) != null; ) {
            ricevute.add(r);
            if (r[0].equals(atteso)) return ricevute;
        }
        // null means the expected topic never arrived, because a five-second poll came back empty
        // first.
        return atteso == null ? ricevute : null;
    }

    static JSONObject chiedi(String topic, String payload, String atteso) throws Exception {
        List<String[]> ricevute = invia(topic, payload, atteso);
        // Any other reply arriving before the expected one makes the list longer and fails the
        // test.
        assertEquals("solo la risposta attesa", 1, ricevute.size());
        return new JSONObject(ricevute.get(0)[1]);
    }

    static String stato() throws Exception {
        // A broadcast on to/all makes the app publish a description whose "stato" is the raw JSON
        // text of its mode.
        return chiedi("to/all", "", "from/" + ID + "/scenari/description").getString("stato");
    }

    static JSONObject trigger(String in, String risposta) throws Exception {
        // {"event":1} on an input simulates a press, and the answer is awaited on scenari/learn or
        // scenari/antifurto.
        return chiedi("from/" + ID + "/gpio/" + in, "{\"event\":1}", "from/" + ID + "/scenari/" + risposta);
    }

    // un learn completo con gli eventi dati; ritorna il file nuovo
    static File learn(String... uscite) throws Exception {
        // This snapshot of the folder is diffed afterwards to find the file the learn created.
        List<File> prima = Arrays.asList(DB.listFiles());
        assertEquals("on", new JSONObject(trigger("IN1", "learn").getString("stato")).getString("learn"));
        // The fourth character supplies the event, so "OUT1" sends 1 and "OUT0" sends 0.
        for (String out : uscite) invia("from/" + ID + "/gpio/" + out, "{\"event\":" + out.charAt(3) + "}", null);
        assertEquals("{\"learn\":\"off\"}", trigger("IN1", "learn").getString("stato"));
        List<File> nuovi = new ArrayList<>(Arrays.asList(DB.listFiles()));
        // What remains is the new file, and exactly one is expected.
        nuovi.removeAll(prima);
        assertEquals(1, nuovi.size());
        return nuovi.get(0);
    }

    @Test
    public void stato_risponde() throws Exception {
        assertTrue(stato().startsWith("{"));
    }

    @Test
    public void configurazione_elenca_scenari() throws Exception {
        // Empty files are enough, since only the names are parsed.
        new File(DB, "scenario-2026-01-02T03-04-05.678.json").createNewFile();
        new File(DB, "bagno---2026-01-03.json").createNewFile();
        JSONObject conf = chiedi("rpc/" + ID + "/scenari", "", "from/" + ID + "/scenari");
        assertEquals("IN1", conf.getString("learn-trigger"));
        assertEquals("IN2", conf.getString("attiva-scenari"));
        // With both modes off, the reply has no scenario-attivo key.
        assertFalse(conf.getBoolean("learn") || conf.getBoolean("antifurto") || conf.has("scenario-attivo"));
        String elenco = conf.getJSONArray("scenari-disponibili").toString();
        // A generated name is cut to its first 28 characters, so milliseconds and ".json" drop out
        // and the date is characters 9 to 18.
        assertTrue(elenco, elenco.contains("{\"data\":\"2026-01-02\",\"nome\":\"scenario-2026-01-02T03-04-05\"}"));
        assertTrue(elenco, elenco.contains("{\"data\":\"2026-01-03\",\"nome\":\"bagno\"}"));
    }

    @Test
    public void learn_registra_in_un_file_per_learn() throws Exception {
        // Two events give two lines, one JSON object each, in send order.
        File primo = learn("OUT1", "OUT0");
        List<String> righe = Files.readAllLines(primo.toPath());
        assertEquals(2, righe.size());
        assertTrue(primo.getName().matches("scenario-\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d.*\\.json"));
        JSONObject r = new JSONObject(righe.get(0));
        // Three two-digit groups joined by hyphens.
        assertTrue(r.getString("tempo").matches("\\d\\d-\\d\\d-\\d\\d"));
        assertEquals("OUT1", r.getString("luce"));
        assertEquals(1, r.getInt("cmd"));
        assertEquals("OUT0", new JSONObject(righe.get(1)).getString("luce"));
        assertEquals(0, new JSONObject(righe.get(1)).getInt("cmd"));
        // A second learn creates its own file instead of appending to the first.
        assertNotEquals(primo, learn("OUT2"));
    }

    @Test
    public void trigger_esclusi_e_evento_diverso_da_uno() throws Exception {
        String prima = stato();
        // event 0 on either trigger input leaves the mode unchanged.
        invia("from/" + ID + "/gpio/IN1", "{\"event\":0}", null);
        invia("from/" + ID + "/gpio/IN2", "{\"event\":0}", null);
        assertEquals(prima, stato());
        trigger("IN2", "antifurto");
        // While antifurto is on, an IN1 press starts no learn.
        invia("from/" + ID + "/gpio/IN1", "{\"event\":1}", null);
        assertEquals("{\"antifurto\":\"on\"}", stato());
        trigger("IN2", "antifurto");
        trigger("IN1", "learn");
        // The same check the other way round: while learn is on, IN2 is ignored.
        invia("from/" + ID + "/gpio/IN2", "{\"event\":1}", null);
        assertEquals("{\"learn\":\"on\"}", stato());
        trigger("IN1", "learn");
    }

    @Test
    public void rinomina_ultimo_scenario() throws Exception {
        File f = learn("OUT1");
        String oggi = LocalDate.now().toString();
        // The reply topic is singular "scenario", unlike the request topic.
        String salva = "to/" + ID + "/scenari/salva", risposta = "from/" + ID + "/scenario/salva";
        // A name containing "../" is refused: the reply carries the current name and the file
        // stays where it is.
        assertEquals(f.getName().replace(".json", ""), chiedi(salva, "{\"nome\":\"../fuori\"}", risposta).getString("nome"));
        assertTrue(f.exists());
        JSONObject r = chiedi(salva, "{\"nome\":\"cucina\"}", risposta);
        assertEquals("cucina", r.getString("nome"));
        // The renamed file takes today's date, not its learn timestamp.
        assertEquals(oggi, r.getString("data"));
        assertFalse(f.exists());
        assertTrue(new File(DB, "cucina---" + oggi + ".json").exists());
    }

    @Test
    public void scenario_attivo_solo_con_antifurto() throws Exception {
        new File(DB, "salotto---2026-02-03.json").createNewFile();
        // The reply topic contains a double slash, so it must be matched exactly.
        String scegli = "to/" + ID + "/scenari", attiva = "from/" + ID + "//scenari/attiva";
        trigger("IN2", "antifurto");
        // The match uses the part before "---", but the reply carries the full file name.
        assertEquals("salotto---2026-02-03.json", chiedi(scegli, "{\"event\":1,\"nome\":\"salotto\"}", attiva).getString("nome"));
        JSONObject conf = chiedi("rpc/" + ID + "/scenari", "", "from/" + ID + "/scenari");
        // The active scenario is reported with the date taken from its file name.
        assertEquals("{\"data\":\"2026-02-03\",\"nome\":\"salotto\"}", conf.getJSONObject("scenario-attivo").toString());
        trigger("IN2", "antifurto");
        // With antifurto off, the choice is sent without waiting, and the mode must stay off.
        invia(scegli, "{\"event\":1,\"nome\":\"salotto\"}", null);
        assertEquals("{\"antifurto\":\"off\"}", stato());
    }

    @Test
    public void riconnessione_dopo_comando_non_json() throws Exception {
        // After a non-JSON command, up to 20 attempts of up to five seconds each are allowed for a
        // description reply to come back.
        invia("to/" + ID + "/scenari", "non json", null);
        List<String[]> r = null;
        for (int i = 0; i < 20 && r == null; i++)
            r = invia("to/all", "", "from/" + ID + "/scenari/description");
        assertNotNull(r);
    }
}
