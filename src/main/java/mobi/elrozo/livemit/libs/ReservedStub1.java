/*
 * Declares an abstract class with no fields, methods or behavior.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub1
{
}
