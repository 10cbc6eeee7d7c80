package so.util.logging.validator.value;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import so.util.logging.LogRecordContext;
import so.util.logging.validator.value.descriptor.ValueValidatorDescriptor;

/**
 * Decides from one property of a log record, as LogRecordContext gives them, whether the record is
 * logged. Being a Filter, it is set on a Logger or a Handler as it is.
 */
public abstract class ValueValidator implements Filter
{
    // Instance variables
    protected final ValueValidatorDescriptor<?, ?> descriptor;

    // Constructors
    protected ValueValidator(final ValueValidatorDescriptor<?, ?> descriptor)
    {
        this.descriptor = descriptor;
    }

    // Instance methods
    /**
     * A record whose value meets the criterion is logged when the descriptor is accepting and
     * dropped otherwise; a record whose value does not meet it, or has no value, gets the opposite.
     */
    @Override
    public boolean isLoggable(final LogRecord record)
    {
        Object value = LogRecordContext.getProperties(record).get(this.descriptor.getPropertyName());
        boolean meets = value != null && meetsCriterion(value);
        return meets == this.descriptor.acceptingValidation();
    }

    protected abstract boolean meetsCriterion(Object value);
}
