package so.util.logging.validator.value;

import java.util.regex.Pattern;

import so.util.logging.validator.value.descriptor.PatternValueValidatorDescriptor;

/**
 * Base for validators whose criterion is a String, equal to the text or, as a regular expression,
 * matching all of it.
 */
public abstract class PatternValueValidator extends ValueValidator
{
    // Instance variables
    private final String criterion;
    private final Pattern pattern;

    // Constructors
    protected PatternValueValidator(final PatternValueValidatorDescriptor<?> descriptor)
    {
        super(descriptor);
        this.criterion = descriptor.getCriterion();
        this.pattern = descriptor.usesRegularExpression() ? Pattern.compile(this.criterion) : null;
    }

    // Instance methods
    protected boolean matches(final String text)
    {
        if (this.pattern != null) {
            return this.pattern.matcher(text).matches();
        }

        return this.criterion.equals(text);
    }
}
