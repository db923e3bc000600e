/*
 * Holds key input as one shared bitmask, with tests that only read bits or read and clear them.
 */
package unnamed;

public class KeyState
{
    /**
     * 用于标识按键映射的数组
     */
    public static int   keys[];
    /**
     * 使用一个int型来表示键盘状态，使用和键码对应的位标识进行位运算来判断是否发生了按键事件。
     */
    public static int   keyState;
    public static byte  keyMode;

    /**
     * 判断对应键是否按下
     * 
     * @return true为按下，否则为未按下
     */
    public static boolean isPressed(int key)
    {
        return (keyState & key) != 0;
    }

    /**
     * 判断对应键是否按下,并清除按下的状态
     * 
     * @return true为按下，否则为未按下
     */
    public static boolean consume(int key)
    {
        boolean ret = (keyState & key) != 0;
        // Every bit of key is cleared, so a multi-bit mask returns true if any bit was set and
        // clears them all.
        keyState &= ~key;
        return ret;
    }

    /**
     * 当前有按键输入
     */
    public static boolean hasInput()
    {
        // A value of exactly 1 also counts as no input.
        return (keyState != 1 && keyState != 0);
    }

}
