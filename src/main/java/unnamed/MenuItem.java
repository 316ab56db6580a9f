package unnamed;

import java.util.Vector;

public final class MenuItem {
    /** What the item does; also the id of its label in the string table. */
    public int kind;
    MenuItem parent;
    Vector children = new Vector();

    public MenuItem(int kind, MenuItem parent) {
        this.kind = kind;
        this.parent = parent;
        if (parent != null) {
            parent.children.addElement(this);
        }
    }

    /** Id of the title of the list this item is in. */
    public int textId() {
        return parent.kind;
    }
}
