/*
 * Checked exception type that carries only an optional message and adds no fields of its own.
 */
package ca.ubc.cs.cs317.dnslookup.exception;

public class DNSDecodeException extends Exception
{
    public DNSDecodeException()
    {
    }

    public DNSDecodeException(String msg)
    {
        super(msg);
    }
}
