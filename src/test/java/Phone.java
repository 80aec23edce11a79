import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet Incadia in MicroEmulator's headless mode, presses keys and reads the game's state. */
final class Phone
{
    /**
     * The negative codes the canvas receives for the arrows, select and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet's class loader. Loading the game classes through any other loader would give
     * separate copies whose statics the game never sees.
     */
    private static ClassLoader loader;

    /**
     * If the game is still running, it is reused. The loader check comes first because get needs a
     * loader.
     */
    static synchronized void start() throws Exception
    {
        if (loader != null && (Boolean) get("ComboGame", "gameActive"))
            return;
        // The old MIDlet is remembered so the wait below sees the new instance, not the one that
        // exited.
        Object old = MIDletBridge.getCurrentMIDlet();
        // Record stores are kept in memory, and the game classes come from the test class path.
        Headless.main(new String[] {"--rms", "memory", "--quiet", "--appclasspath", "target/test-classes", "Incadia"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(Phone::inMainMenu);
    }

    /** Starts the phone if it is not running, waits for the main menu and clears the progress kept. */
    static void fresh() throws Exception
    {
        // If the phone is running but never gets back to the menu, it is dropped and a new
        // instance started. Clearing loader forces start to launch again.
        start();
        try
        {
            waitFor(Phone::inMainMenu);
        }
        catch (AssertionError stuck)
        {
            loader = null;
            start();
        }
        // Settings are reset and unlocks and counters set to 0, so every test starts with
        // everything locked.
        call("Engine", "resetSettings");
        for (String name : new String[] {"unlockStage1", "unlockStage2", "unlockStage3", "unlockStage4", "artifactCount", "tokenCount"})
            set("ComboGame", name, 0);
    }

    static boolean inMainMenu() throws Exception
    {
        // The casts need these fields to stay int, boolean and short. Any other type throws
        // ClassCastException.
        return (Integer) get("ComboGame", "nextPhase") == 2 && (Boolean) get("ComboGame", "loopRunning")
            && (Short) get("Engine", "screenId") == 0;
    }

    /** Presses a key and holds it until the game has polled it, as a user does, then releases it. */
    static void press(int... codes) throws Exception
    {
        for (int code : codes)
        {
            int bit = 1 << (Integer) call("GameCanvas", "mapKeyCode", code);
            Object canvas = get("Incadia", "canvas");
            // The key is held until the game's poll clears its pressed bit, so no frame misses it.
            callOn(canvas, "keyPressed", code);
            waitFor(() -> (num("GameCanvas", "pressedKeys") & bit) == 0);
            callOn(canvas, "keyReleased", code);
            // A key that quits the game stops polling, so the release wait also ends once the game
            // is no longer active.
            waitFor(() -> (num("GameCanvas", "releasedKeys") & bit) == 0 || !(Boolean) get("ComboGame", "gameActive"));
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Waits at most 15 s, polling every 20 ms, and fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until a static number field holds the value. */
    static void expect(String cls, String name, int value) throws Exception
    {
        try
        {
            waitFor(() -> num(cls, name) == value);
        }
        catch (AssertionError e)
        {
            // The value is read again for the message and may have moved since the timeout.
            throw new AssertionError(cls + "." + name + " expected " + value + " but was " + num(cls, name));
        }
    }

    /** Starts a game from the main menu: Play, then the mode and its choices, then closes the intro panel. */
    static void play(int... downsThenSelect) throws Exception
    {
        // Each argument is a number of DOWN presses followed by SELECT, and the last SELECT closes
        // the intro panel (state 1 to 0).
        press(SELECT);
        for (int downs : downsThenSelect)
        {
            for (int i = 0; i < downs; i++)
                press(DOWN);
            press(SELECT);
        }
        expect("ComboGame", "state", 1);
        press(SELECT);
        expect("ComboGame", "state", 0);
    }

    /** Leaves a game through the pause menu's Exit. */
    static void quit() throws Exception
    {
        press(LEFT_SOFT);
        expect("Engine", "screenId", 6);
        // Exit is the third entry of the pause menu.
        press(DOWN, DOWN, SELECT);
        waitFor(Phone::inMainMenu);
    }

    static Class<?> type(String name) throws Exception
    {
        // The class is initialised so its static fields hold their starting values.
        return Class.forName(name, true, loader);
    }

    private static Field field(String cls, String name) throws Exception
    {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception
    {
        return ((Number) get(cls, name)).intValue();
    }

    /** Sets a static field, converting the number to the field's own type. */
    static void set(String cls, String name, Object value) throws Exception
    {
        // Field.set does not narrow, so an Integer put into a byte or short field would throw
        // IllegalArgumentException. Non-numbers pass through as they are.
        Field f = field(cls, name);
        Class<?> t = f.getType();
        if (value instanceof Number)
        {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
        }
        f.set(null, value);
    }

    /** Calls a static method by name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception
    {
        return invoke(type(cls), null, name, args);
    }

    /** Calls a method of an object of the game by name and argument count. */
    static Object callOn(Object target, String name, Object... args) throws Exception
    {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Superclasses are searched too, for inherited methods. With two overloads of the same arity
     * either may be chosen, since getDeclaredMethods has no set order.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception
    {
        for (; type != null; type = type.getSuperclass())
            for (Method m : type.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    Class<?>[] p = m.getParameterTypes();
                    // invoke does not narrow either, so numbers for byte and short parameters are
                    // converted in the caller's args array.
                    for (int i = 0; i < args.length; i++)
                        if (p[i] == byte.class)
                            args[i] = ((Number) args[i]).byteValue();
                        else if (p[i] == short.class)
                            args[i] = ((Number) args[i]).shortValue();
                    return m.invoke(target, args);
                }
            }
        throw new NoSuchMethodException(name);
    }

    static int[][] cells() throws Exception
    {
        return (int[][]) get("ComboGame", "cells");
    }

    static String text(int index) throws Exception
    {
        // Array.get reads the table whatever its component type.
        return (String) Array.get(get("Engine", "texts"), index);
    }
}
