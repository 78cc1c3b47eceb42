/*
 * Copies animator resource ids for fragment open, close and fade transitions into static fields,
 * paired as enter and exit for each. The fields are set at class load and are not final.
 */
package mobi.elrozo.livemit.libs;

public final class FragmentAnimIds
{
    public static int fragment_open_enter = R.animator.fragment_open_enter;

    public static int fragment_open_exit = R.animator.fragment_open_exit;

    public static int fragment_close_enter = R.animator.fragment_close_enter;

    public static int fragment_close_exit = R.animator.fragment_close_exit;

    public static int fragment_fade_enter = R.animator.fragment_fade_enter;

    public static int fragment_fade_exit = R.animator.fragment_fade_exit;

    /**
     * Private, so no instance can be made.
     */
    private FragmentAnimIds()
    {
    }
}
