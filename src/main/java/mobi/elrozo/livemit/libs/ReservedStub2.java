/*
 * An empty abstract class; it cannot be instantiated directly.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub2
{
}
