/*
 * Declares an abstract class holding no fields or methods.
 */
package mobi.elrozo.livemit.libs;

public abstract class ReservedStub7
{
}
