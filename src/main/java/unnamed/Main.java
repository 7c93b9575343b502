/*
 * Two or more arguments, or one starting with "-", go to KeymanTool; otherwise TokenFrame.
 */
package unnamed;

public class Main {

    public static void main(String[] args) throws Exception {
        if ((args.length > 1) || ((args.length == 1) && args[0].startsWith("-"))) {
            KeymanTool.main(args);
        } else {
            TokenFrame.main(args);
        }
    }
}
