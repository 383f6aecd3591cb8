// Stand-in for the `gradle` command, which no registry here serves as a program. It does Gradle's
// part and no more: builds the project in the current folder with ProjectBuilder, applies its
// build.gradle and runs the named task after the tasks it depends on, each once.
// Start: stubs/gradle [-Dkey=value ...] <task>
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class Gradle {
    public static void main(String[] args) {
        String taskName = null;
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                String[] keyValue = arg.substring(2).split("=", 2);
                System.setProperty(keyValue[0], keyValue.length > 1 ? keyValue[1] : "true");
            } else {
                taskName = arg;
            }
        }
        File dir = new File("").getAbsoluteFile();
        int status = 0;
        try {
            Project project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName()).build();
            project.apply(Map.of("from", "build.gradle"));
            run(project.getTasks().getByName(taskName), new HashSet<>());
            System.out.println("BUILD SUCCESSFUL");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("BUILD FAILED");
            status = 1;
        }
        // Gradle's threads keep the JVM alive.
        System.exit(status);
    }

    private static void run(Task task, Set<Task> done) {
        if (!done.add(task)) return;
        for (Task dependency : task.getTaskDependencies().getDependencies(task)) run(dependency, done);
        if (task.getInputs().getHasSourceFiles() && task.getInputs().getSourceFiles().isEmpty()) {
            System.out.println("> Task :" + task.getName() + " NO-SOURCE");
            return;
        }
        System.out.println("> Task :" + task.getName());
        for (File output : task.getOutputs().getFiles()) output.getParentFile().mkdirs();
        for (Action<? super Task> action : task.getActions()) action.execute(task);
    }
}
