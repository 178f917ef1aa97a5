package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * Thrown when an exception occurs while attempting to activate a bean.
 *
 * @see IsengardBeanDescriptor
 */
public class BeanActivationException
    extends IsengardException
{
    /**
     * Default Constructor.
     */
    public BeanActivationException()
    {
        super();
    }

    /**
     * String constructor.
     */
    public BeanActivationException (String errorMessage)
    {
        super(errorMessage);
    }

    /**
     * Throwable constructor.
     */
    public BeanActivationException (Throwable t)
    {
        super(t);
    }

    /**
     * Bean/Throwable constructor.
     */
    public BeanActivationException (IsengardBeanDescriptor bean, Throwable t)
    {
        // The message embeds the descriptor's toString(); a null descriptor still yields a
        // message, ending in "null".
        super("Error activating bean: " + bean, t);
    }

    /**
     * String/Throwable constructor.
     */
    public BeanActivationException(String message, Throwable t)
    {
        super(message, t);
    }

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3781269816840335409L;
}
