/*
 * An abstract class with nothing inside it to call.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub6
{
}
