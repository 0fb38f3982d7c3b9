package utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UCS {

    private Esecutore esec;

    public UCS(Esecutore esec) {
        this.esec = esec;
    }

    // attiva lo scenario il cui nome, come lo elenca la configurazione, e' quello richiesto
    public String requestToChange(JSONObject obj) throws JSONException {
        String richiesto = obj.getString("nome");
        for (File f : esec.getAllScenariAvailable()) {
            String nome = esec.getScenarioNome(f);
            // Generated names compare on 28 characters, e.g. "scenario-2026-01-02T03-04-05". The
            // last match wins; no match keeps the previous value.
            if (richiesto.equals(esec.isFileRenamed(nome) ? esec.removeData(nome) : nome.substring(0, 28)))
                esec.scenarioAttivo = nome;
        }
        return esec.scenarioAttivo;
    }
}
