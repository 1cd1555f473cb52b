/**
 * One dialog command: a function id and its arguments, run through the script that read it, with
 * an optional test of the result the function sets (test 1 ==, 2 !=, 3 <, 4 >= value). A list
 * passes when all its tests pass.
 */
final class Element {
    /**
     * Shared by every list: the function run by each element may call setResult, and run reads the
     * value right after that call; if a function leaves it unset, the previous element's value is
     * tested.
     */
    private static int result;
    private DialogScript script;
    private int function;
    private int test;
    private int value;
    private int[] args;

    /**
     * Reads from the GameCanvas stream in this order: a count byte, then for each element a
     * function byte, a test byte, a value short, an argument-count byte and that many argument
     * shorts.
     */
    static Element[] readList(DialogScript script) {
        Element[] list = new Element[GameCanvas.readUnsignedByte()];
        for (int i = 0; i < list.length; ++i) {
            Element element = list[i] = new Element();
            element.script = script;
            element.function = GameCanvas.readUnsignedByte();
            element.test = GameCanvas.readUnsignedByte();
            // The short cast makes stored values signed, so 65535 becomes -1.
            element.value = (short)GameCanvas.readUnsignedShort();
            element.args = new int[GameCanvas.readUnsignedByte()];
            for (int j = 0; j < element.args.length; ++j) {
                element.args[j] = (short)GameCanvas.readUnsignedShort();
            }
        }
        return list;
    }

    static void setResult(int value) {
        result = value;
    }

    static boolean isReady(Element[] list) {
        return run(list, true);
    }

    static boolean isPending(Element[] list) {
        return run(list, false);
    }

    /**
     * Every element's function runs, even after a test fails, because results are combined with &=
     * and the loop never returns early. Test codes other than 1 to 4 add no check, and an empty
     * list passes.
     */
    private static boolean run(Element[] list, boolean apply) {
        boolean pass = true;
        for (int i = 0; i < list.length; ++i) {
            Element element = list[i];
            // apply is true when called through isReady and false when called through isPending.
            element.script.runFunction(element.function, element.args, apply);
            switch (element.test) {
            case 1:
                pass &= result == element.value;
                break;
            case 2:
                pass &= result != element.value;
                break;
            case 3:
                pass &= result < element.value;
                break;
            case 4:
                pass &= result >= element.value;
            }
        }
        return pass;
    }
}
