// Stand-in for the game, which can't be had here: packed by stubs/pack-game as both
// Mindustry.jar (client) and server-release.jar (server). It reports how it was started, then
// echoes each line of standard input as a command until "exit" or the end of input.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class Game {
    public static void main(String[] args) throws Exception {
        System.out.println("Game jar: " + Game.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        System.out.println("JVM args: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        String dataDir = System.getProperty("mindustry.data.dir", System.getenv("MINDUSTRY_DATA_DIR"));
        System.out.println("Data dir: " + dataDir);
        File workDir = new File("").getAbsoluteFile();
        System.out.println("Working dir: " + workDir);
        for (String mods : new String[] {"mods", "config/mods"}) {
            String[] files = new File(workDir, mods).list();
            System.out.println(mods + "/: " + (files == null ? "[]" : Arrays.toString(files)));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("exit"); ) {
            System.out.println("Command: " + line);
        }
        System.out.println("Game stopped");
    }
}
