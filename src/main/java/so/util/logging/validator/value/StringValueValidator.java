/*
 * Matches a String property of the record against the criterion, as equal text or as a whole-text
 * regular expression. A value that is not a String never meets it.
 */
package so.util.logging.validator.value;

import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;

public class StringValueValidator extends PatternValueValidator
{
    // Constructors
    public StringValueValidator(final StringValueValidatorDescriptor descriptor)
    {
        super(descriptor);
    }

    // Instance methods
    @Override
    protected boolean meetsCriterion(final Object value)
    {
        return value instanceof String && matches((String) value);
    }
}
