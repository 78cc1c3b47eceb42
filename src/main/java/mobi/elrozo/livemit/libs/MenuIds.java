/*
 * Keeps the main menu resource id in a non-final static field.
 */
package mobi.elrozo.livemit.libs;

public final class MenuIds
{
    public static int menu_main = R.menu.menu_main;

    private MenuIds()
    {
    }
}
