/*
 * Declares an empty public class with no fields or methods.
 */
package rs.syvilix.herc.util.PACE;

public class 
WrapSecureChannel
{
}
