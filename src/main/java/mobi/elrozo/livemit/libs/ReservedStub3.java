/*
 * Declares an abstract class that has no members at all.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub3
{
}
