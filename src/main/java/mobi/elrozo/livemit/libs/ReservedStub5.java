/*
 * Declares an empty abstract class that defines no members.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub5
{
}
