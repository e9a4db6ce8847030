/**
 * Has one static method, run, whose body is empty.
 */
public class Placeholder {
    public static void run() {
    }
}
