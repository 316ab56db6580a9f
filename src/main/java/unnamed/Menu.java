package unnamed;

/** A tree of menu items; the items of the entered one are listed. */
public final class Menu {
    public int index;
    /** Kind of the entered item, -1 at the top level. */
    public int selectedKind = -1;
    private MenuItem current;

    public Menu(MenuItem root) {
        current = root;
    }

    public int size() {
        return current.children.size();
    }

    public MenuItem itemAt(int i) {
        return (MenuItem) current.children.elementAt(i);
    }

    public MenuItem selected() {
        return itemAt(index);
    }

    /** Lists the children of the selected item. */
    public void enter() {
        current = selected();
        selectedKind = current.kind;
        index = 0;
    }

    /** Back to the list the entered item belongs to, with it selected. */
    public void back() {
        MenuItem left = current;
        current = left.parent;
        selectedKind = current.kind;
        index = current.children.indexOf(left);
    }
}
