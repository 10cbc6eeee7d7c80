/*
 * Describes a date check whose criterion is a DateInterval and whose validators are
 * DateValueValidator instances built from this descriptor.
 */
package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.value.DateInterval;
import so.util.logging.validator.value.DateValueValidator;

public class DateValueValidatorDescriptor
    extends ValueValidatorDescriptor<DateInterval, DateValueValidator>
{
    public DateValueValidatorDescriptor(final DateInterval criterion, boolean acceptingValidation)
    {
        // The property name is fixed to date, the key under which LogRecordContext stores a
        // record's creation Date.
        super("date", criterion, acceptingValidation);
    }

    @Override
    protected String createDescription()
    {
        StringBuilder strBuilder = new StringBuilder();
        // Produces a single "date=<interval>;" entry. A null criterion throws here.
        appendDescriptionKeyValuePair(strBuilder, this.propName, this.criterion.toString());
        return strBuilder.toString();
    }

    @Override
    public DateValueValidator createValidator()
    {
        return new DateValueValidator(this);
    }
}
