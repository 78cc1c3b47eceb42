package mobi.elrozo.livemit.libs;

/**
 * Fields are not final, so callers read the runtime value rather than an inlined constant.
 */
public final class FragmentAnimIds
{
    public static int fragment_open_enter = 2130837511;

    public static int fragment_open_exit = 2130837512;

    public static int fragment_close_enter = 2130837507;

    public static int fragment_close_exit = 2130837508;

    public static int fragment_fade_enter = 2130837509;

    public static int fragment_fade_exit = 2130837510;

    private FragmentAnimIds()
    {
    }
}
