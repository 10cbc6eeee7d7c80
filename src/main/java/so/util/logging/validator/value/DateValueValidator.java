package so.util.logging.validator.value;

import java.util.Date;

import so.util.logging.validator.value.descriptor.DateValueValidatorDescriptor;

/**
 * The value is the record's creation Date, which meets the criterion when the interval contains it.
 */
public class DateValueValidator extends ValueValidator
{
    // Instance variables
    private final DateInterval interval;

    // Constructors
    public DateValueValidator(final DateValueValidatorDescriptor descriptor)
    {
        super(descriptor);
        this.interval = descriptor.getCriterion();
    }

    // Instance methods
    @Override
    protected boolean meetsCriterion(final Object value)
    {
        return value instanceof Date && this.interval.contains((Date) value);
    }
}
