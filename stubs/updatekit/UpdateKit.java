/*
 * Stand-in for the launcher's updater UpdateKit.jar (not part of the launcher). It prints one line
 * with its working directory, and exits.
 */
public class UpdateKit {
    public static void main(String[] args) {
        System.out.println("UpdateKit stand-in started in " + System.getProperty("user.dir"));
    }
}
