/*
 * Small static helpers for console output, string equality and writing one JSON object per line to
 * a file.
 */
package utility;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class Helper {

    public static void print(String testo) {
        System.out.println(testo);
    }

    public static boolean compareText(String a, String b) {
        return a.equals(b);
    }

    public static void appendiFile(JSONObject obj, String path, boolean sovrascrivi) throws IOException {
        // FileWriter's append flag is the inverse of sovrascrivi: false appends, while true
        // truncates the file first.
        try (FileWriter writer = new FileWriter(path, !sovrascrivi)) {
            writer.write(obj.toString() + "\n");
        }
    }
}
