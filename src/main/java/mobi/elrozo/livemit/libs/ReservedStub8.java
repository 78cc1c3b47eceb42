/*
 * An empty abstract class; it has no members.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub8
{
}
