/*
 * Defines an EddsException subtype for acknowledgement failures; each constructor only forwards
 * its message and cause to the parent, so callers can catch these apart from other EddsExceptions.
 */
package esa.egos.edds.acknowledgement;

import esa.egos.edds.common.EddsException;

/**
 * @brief Exception for signaling problems during sending email.
 * 
 */
public class AcknowledgementException extends EddsException
{
   public AcknowledgementException() 
   {
      super();
   }
	
   /**
    * A fixed serialization version keeps saved or remotely sent instances readable while the class
    * shape stays unchanged.
    */
   private static final long serialVersionUID = 1L;
   	
   public AcknowledgementException(final String message) 
   {
      super(message);	   
   }
	
   public AcknowledgementException(final Throwable cause)
   {
      super(cause);	   
   }
	
   public AcknowledgementException(final String message, final Throwable cause) 
   {
      super(message, cause);	   
   }
}
