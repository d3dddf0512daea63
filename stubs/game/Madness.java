/*
 * Stand-in for the game (not part of the launcher): the launcher starts class Madness from
 * app/appcore.jar. It prints one line naming its working directory and class path, and exits.
 */
public class Madness {
    public static void main(String[] args) {
        System.out.println("Madness stand-in started in " + System.getProperty("user.dir")
                + " with class path " + System.getProperty("java.class.path"));
    }
}
