package utility;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class SubscribeCallback implements MqttCallback {

    private Scenari scenari;

    private String learnTrigger;
    private String attivaScenari;
    private Esecutore esec;
    private Automa automa;


    public SubscribeCallback(Scenari scenari, String learnTrigger, String attivaScenari, Esecutore esec, Automa automa) {
        this.scenari = scenari;
        this.learnTrigger = learnTrigger;
        this.attivaScenari = attivaScenari;
        this.esec = esec;
        this.automa = automa;
    }

   @Override
    public void connectionLost(Throwable causa) {
        Helper.print("connessione persa\t"+ causa);
        Date inizio = new Date();
        Date secondoGiro = new Date();
        long diff = Math.abs(secondoGiro.getTime() - inizio.getTime());
        // Per 10 minuti ritento la connessione (poi quella decide se ritentare automaticamente)
        while ( diff < 10*60*1000 ) {
            try {
                Helper.print("retrying...");
                Scenari.main(null);
                return;
            } catch (MqttException | JSONException | IOException e) {
                Helper.print("non sono riusciuto");
            }
            secondoGiro = new Date();
            diff = Math.abs(secondoGiro.getTime() - inizio.getTime());
        }
        Helper.print("fuori dal while");
        // The process exits with status 1 only after the whole window has passed without a
        // reconnection.
        if ( diff >= 10*60*1000 ) {
            Helper.print("Tentativo di riconnessione fallito");
            System.exit(1);
        }

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Helper.print("inviato");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
        Helper.print("new message: " + topic + "  " + message.toString());
        // "to/all" gets only the state; the rpc topic gets the full configuration through
        // first=true.
        if (topic.equals("to/all")) {
            Helper.print("invio lo stato dell'automa");
            sendRequested(Scenari.getMqttTree("from/", "scenari/description"), false);
        } else if (topic.equals(Scenari.getMqttTree("rpc/", "scenari"))) {
            Helper.print("invio la mia configurazione");
            sendRequested(Scenari.getMqttTree("from/", "scenari"), true);
        }
        else { // ricevo il comando
            // The payload is parsed before any branch, so a non-JSON message on any command topic
            // throws JSONException out of messageArrived.
            JSONObject obj = new JSONObject(message.toString());

            // caso  trigger per learn
            if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + learnTrigger))) {
                Helper.print("trigger per learn\t"+!automa.getAntifurto());
                // Learn and antifurto exclude each other: the learn trigger is ignored while
                // antifurto is on.
                if (automa.getAntifurto()) return; // faccio qualcosa solo se non sono in stato di allarme
                int cmd = obj.getInt("event");
                // Only event value 1 acts as a trigger; any other value is dropped silently.
                if ( cmd == 1 )
                    handleEvent(cmd, learnTrigger);
            }
            // caso  trigger per attiva scenari
            else if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + attivaScenari))) {
                Helper.print("trigger per antifurto\t"+!automa.getLearn());
                // The antifurto trigger is likewise ignored while a learn is running.
                if (automa.getLearn() ) return; // faccio qualcosa solo se non sono in stato di un learn
                int cmd = obj.getInt("event");
                if ( cmd == 1 )
                    handleEvent(cmd, attivaScenari);
            }
            // caso input da sensori
            else if (topic.startsWith(Scenari.getMqttTree("from/", "gpio/IN"))) {
                Helper.print("totalmente inutile per me!");
            }
            // caso output da attuatori
            else if(topic.startsWith(Scenari.getMqttTree("from/", "gpio/OUT"))) {
                if(message.toString().contains("event")){
                    Helper.print("se learn==true, salvo questo event!");
                    Helper.print(automa.getLearn()+"\t"+obj.toString());
                }
                if(automa.getLearn() && message.toString().contains("event")){
                    // se non ho ancora il nome dello scenario, lo genero
                    if(scenarioName == null)
                        handleLearn(true);

                    // analizzo il nuovo comando al learn
                    int cmd = obj.getInt("event");
                    String gpio = topic.substring(23);
                    handleLearnData(gpio, cmd);
                }
            }
            // per cambiare quale scenario e' attivo
            else if(topic.equals(Scenari.getMqttTree("to/","scenari"))){
                Helper.print("Cambio quale scenario e' attivo, se antifurto attivo");
                if(automa.getAntifurto()){
                    // if obj contains "event" e "nome" allora ho chiaramente ricevuto il comando
                    if(message.toString().contains("event") && message.toString().contains("nome")){
                        changeActiveScenario(obj);
                    }
                }
            }
            else if(topic.equals(Scenari.getMqttTree("to/","scenari/salva"))){
                Helper.print("rinomino l'ultimo scenario salvato");
                if(automa.ultimoStato == 1 && message.toString().contains("nome")){
                    renameLastScenario(obj);
                }
            }
            else Helper.print("Impossibile");
        }
    }

    private void handleEvent(int cmd, String trigger) throws JSONException, MqttException, IOException {
        String command, type;
        if(trigger == learnTrigger) {
            type = "learn";
        }
        else {
            type = "antifurto";
        }
        // If the automaton offers no command for this type, the state is left unchanged and no
        // reply is sent.
        if ( (command = automa.findPossibleCommand(type)) == null)
            return;

        // a questo punto qualunque sia il trigger ho un comando -> creo un oggetto del tipo {"learn": "on"}
        Helper.print("handling event: "+type+"\t"+command);
        // The state is stored as a small JSON text, for example {"learn":"on"}.
        automa.setStato(new JSONObject().put(type,command).toString());
        Helper.print("stato\t"+automa.getStato());
        // invio la risposta con il valore di learn aggiornato
        if(Helper.compareText(type,"learn")) {
            // The learn bookkeeping must run before the reply, so the reply reflects the updated
            // learn flag.
            handleLearn(Helper.compareText(command,"on"));
            sendRequested(Scenari.getMqttTree("from/", "scenari/learn"), false);
        }
        else
            sendRequested(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
    }

    private String scenarioName = null;

    // Aggiorna lo stato di learn; entrando in learn genera il nome del file dello scenario con la data
    private void handleLearn(boolean toggle) throws JSONException, IOException {
        Helper.print("handleLearn "+toggle+" ; "+automa.getLearn());

        automa.setStato("{\"learn\":"+ (toggle? "\"on\"" : "\"off\"") +"}");
        Helper.print("\t"+automa.getLearn());
        // serve per capire se sono dentro al learn o no, in base a quello passo il nome
        if ( automa.getLearn() ) {
            if (scenarioName == null) {
                // ':' from the ISO timestamp is replaced by '-' because colons are not accepted in
                // file names on every file system. The name is generated only once per learn
                // session.
                scenarioName = "scenario-"+ LocalDateTime.now().toString().replace(':', '-') + ".json";
            }
        } else { // quando esco dal learn pongo il nome del file null, in modo che se riapro un nuovo learn mi genera nuovo file
            // Clearing the name here makes the next learn session write to a new file instead of
            // appending to the previous one.
            scenarioName = null;
        }
    }

    private void handleLearnData(String gpio, int cmd) throws MqttException, IOException, JSONException {

        JSONObject obj = new JSONObject();
        // The time is formatted as HH-mm-ss, for example 09-05-07, with no date, because the file
        // name already carries it.
        obj.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        obj.put("luce", gpio);
        obj.put("cmd", cmd);

        // Each event is appended to the current scenario file, so the order of entries is the
        // order in which the events arrived.
        Helper.appendiFile(obj, "../res/db-scenari/" + scenarioName,false);
    }


    private void changeActiveScenario(JSONObject obj) throws IOException, JSONException, MqttException {
        String nomeScenario = esec.getUCS().requestToChange(obj);
        Helper.print(nomeScenario);
        // rispondo su un topic apposito con il nome dello scenario attivo
        JSONObject objScen = new JSONObject();
        objScen.put("nome",nomeScenario);
        scenari.sendMqttMessage(Scenari.getMqttTree("from/", "/scenari/attiva"),objScen.toString());
    }


    private void sendRequested(String topic, boolean first) throws MqttException, JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put("stato", automa.getStato());
        // caso richiesta della mia configurazione (piuttosto completa)
        if(first) {
            obj.put("learn",automa.getLearn());
            boolean antifurto = automa.getAntifurto(); // e' necessario come boolean, perche' poi servono 2 get
            obj.put("antifurto", antifurto);
            obj.put("learn-trigger", learnTrigger);
            obj.put("attiva-scenari", attivaScenari);

            // Tolgo dal nome dei file le informazioni della data (28 caratteri)
            ArrayList<File> scenario_disponibili = esec.getAllScenariAvailable();
            JSONArray arr = new JSONArray();
            for(File f : scenario_disponibili){
                JSONObject newObj = new JSONObject();
                String nome = esec.getScenarioNome(f);
                Helper.print(nome);
                // se non e' stato rinominato tengo i primi 28 caratteri, altrimenti tolgo la data
                newObj.put("nome", (!esec.isFileRenamed(nome) ? nome.substring(0,28) : esec.removeData(nome)));
                newObj.put("data",esec.getScenarioData(f));
                arr.put(newObj);
            }
            obj.put("scenari-disponibili",arr);

            // aggiungo lo scenario attivo (sempre se antifurto e' attivo)
            if(antifurto) {
                String nome = esec.getScenarioAttivo();
                // "none" and null both mean no active scenario; in either case "scenario-attivo"
                // is left out of the reply.
                if(nome != null && !nome.equals("none")) {
                    JSONObject newObj = new JSONObject();
                    newObj.put("nome", (!esec.isFileRenamed(nome) ? nome.substring(0,28) : esec.removeData(nome)));
                    newObj.put("data", esec.getDataScenarioAttivo());
                    obj.put("scenario-attivo",newObj);
                }
            }
        }
        scenari.sendMqttMessage(topic, obj.toString());
    }

    private void renameLastScenario(JSONObject obj) throws IOException, MqttException, JSONException {
        //Rinomino lo scenario
        String nomeManual = obj.getString("nome");
        // The name is forced to end in ".json" so removeExtension treats manual names and
        // generated ones alike.
        if(!nomeManual.endsWith(".json")) nomeManual+=".json";

        // Identifico il file da rinominare: l'ultimo in ordine tra quelli non ancora rinominati,
        // se sono tutti gia stati rinominati tengo il primo
        ArrayList<File> scenariDisp = esec.getAllScenariAvailable();
        // An empty scenario list makes get(0) throw, so the rename is reached only when at least
        // one file exists.
        File fileDaRinominare = scenariDisp.get(0);
        String nomeDaRinominare = fileDaRinominare.toString();
        for(File file : scenariDisp)
            if(!esec.isFileRenamed(file)){ // considero solo i file non ancora rinominati
                // Among files not yet renamed, this keeps the one whose path sorts highest
                // ignoring case. Generated names embed their creation timestamp, so that is the
                // most recent learn. The start value is replaced whenever it is itself already
                // renamed.
                if(esec.isFileRenamed(fileDaRinominare) || file.toString().compareToIgnoreCase(nomeDaRinominare) > 0) {
                    fileDaRinominare = file;
                    nomeDaRinominare = file.toString();
                }
            }

        // costruisco il nuovo percorso nella stessa cartella
        String nome = esec.getScenarioNome(fileDaRinominare);
        StringBuilder path = new StringBuilder();
        // The path is split on '/' and every part but the last is re-joined, giving the original
        // folder with a trailing '/'.
        String[] subPath = fileDaRinominare.toString().split("/");

        for (int i = 0; i < subPath.length-1; i++) {
            path.append(subPath[i]).append('/');
        }
        //Prendo la data attuale per renderla univoca allo scenario appena rinominato
        LocalDateTime ldt = LocalDateTime.now();
        // The month and day are zero-padded so names sort as text, for example month 3 becomes
        // "03". The suffix is "---" plus this date, which removeData later strips.
        String data = ldt.getYear()+"-"
                + (ldt.getMonthValue()<10?"0" +ldt.getMonthValue(): ldt.getMonthValue())+"-"
                + (ldt.getDayOfMonth()<10?"0"+ldt.getDayOfMonth(): ldt.getDayOfMonth());
        path.append(esec.removeExtension(nomeManual)).append("---").append(data).append(".json");
        File f2 = new File(path.toString());
        // The folder check runs first and short-circuits, so the rename is attempted only when the
        // new path resolves to the same folder as the original. A name containing "../" or "/"
        // therefore never moves the file elsewhere.
        boolean success = isInSameFolder(f2, fileDaRinominare) && fileDaRinominare.renameTo(f2);

        // comunico la data di salvataggio
        JSONObject newobj = new JSONObject();
        // If the rename did not happen, the reply reports the file's current name, so the client
        // always gets a name that matches what is on disk.
        newobj.put("nome",esec.removeData(esec.removeExtension(success ? nomeManual : nome)));
        newobj.put("data", data);
        scenari.sendMqttMessage(Scenari.getMqttTree("from/", "scenario/salva"),newobj.toString());
    }

    // verifica che il nuovo file resti nella stessa cartella del file originale
    private static boolean isInSameFolder(File target, File source) throws IOException {
        File targetParent = target.getCanonicalFile().getParentFile();
        File sourceParent = source.getCanonicalFile().getParentFile();
        // A target with no parent folder never counts as the same folder.
        return targetParent != null && targetParent.equals(sourceParent);
    }

}
