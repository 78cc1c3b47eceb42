package mobi.elrozo.livemit.libs;

/**
 * Mutable static fields; the private constructor blocks instances, so access is only static.
 */
public final class DrawableIds
{
    public static int empty = 2131231055;

    public static int empty_type_sendary = 2131231056;

    public static int filled = 2131231057;

    public static int filled_type_sendary = 2131231058;

    public static int ic_app_privacy_progress = 2131231062;

    public static int ic_app_upgrade = 2131231063;

    public static int star_icon = 2131231187;

    private DrawableIds()
    {
    }
}
