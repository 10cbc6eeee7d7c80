package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.value.ValueValidator;

/**
 * C is the criterion type and V is the validator that a descriptor of this kind creates.
 */
public abstract class ValueValidatorDescriptor<C, V extends ValueValidator>
{
    // Instance variables
    protected String description;
    protected final String propName;
    protected final boolean acceptingValidation;
    protected final C criterion;

    // Constructors
    public ValueValidatorDescriptor(final String propName, final C criterion,
                                    final boolean acceptingValidation)
    {
        this.propName = propName;
        this.criterion = criterion;
        this.acceptingValidation = acceptingValidation;
    }

    // Instance methods
    public boolean acceptingValidation()
    {
        return this.acceptingValidation;
    }

    /**
     * The text is built once, on the first call, after every constructor has run, and never
     * changes afterwards.
     */
    public synchronized String getDescription()
    {
        if (this.description == null) {
            this.description = createDescription();
        }
        return this.description;
    }

    public String getPropertyName()
    {
        return this.propName;
    }

    public C getCriterion()
    {
        return this.criterion;
    }

    /**
     * Called once, by the first getDescription.
     */
    protected abstract String createDescription();

    /**
     * Creates a {@code ValueValidator} from this descriptor.
     *
     * @return the {@code ValueValidator} created
     */
    public abstract V createValidator();

    /**
     * Appends "key=value;" with no escaping, so ("msg", "x") adds "msg=x;". A null value appears
     * as "null".
     */
    protected void appendDescriptionKeyValuePair(final StringBuilder strBuilder,
                                                 final String key, final String value)
    {
        strBuilder.append(key);
        strBuilder.append('=');
        strBuilder.append(value);
        strBuilder.append(';');
    }
}
