/*
 * Copies drawable resource ids from R into public static fields set when the class loads; the
 * fields are not final, so other code can reassign them.
 */
package mobi.elrozo.livemit.libs;

public final class DrawableIds
{
    public static int empty = R.drawable.empty;

    public static int empty_type_sendary = R.drawable.empty_type_sendary;

    public static int filled = R.drawable.filled;

    public static int filled_type_sendary = R.drawable.filled_type_sendary;

    public static int ic_app_privacy_progress = R.drawable.ic_app_privacy_progress;

    public static int ic_app_upgrade = R.drawable.ic_app_upgrade;

    public static int star_icon = R.drawable.star_icon;

    /**
     * Private, so the class is never instantiated.
     */
    private DrawableIds()
    {
    }
}
