package mobi.elrozo.livemit.libs;

/**
 * Not final, so the value is read at run time, never inlined.
 */
public final class MenuIds
{
    public static int menu_main = 2131689474;

    private MenuIds()
    {
    }
}
