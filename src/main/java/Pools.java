import java.util.Vector;

/**
 * The item effects not in use, kept so that showing one needs no new object.
 */
public final class Pools {
    private static Vector free = new Vector();

    /**
     * The last effect put back is reused; with none free, a new one with no owner is made.
     */
    static final EnemyData take() {
        if (free.isEmpty()) {
            return new EnemyData(null);
        }
        EnemyData effect = (EnemyData) free.lastElement();
        free.removeElementAt(free.size() - 1);
        return effect;
    }

    static final void put(EnemyData effect) {
        free.addElement(effect);
    }

    public static final void clear() {
        free.removeAllElements();
    }
}
