/*
 * An abstract class with no body, fields or methods.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub4
{
}
