/*
 * Base descriptor for checks whose criterion is a String pattern. It adds a flag for whether the
 * pattern is a regular expression and describes itself as propName=criterion;usesRegExp=flag;.
 */
package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.value.PatternValueValidator;

public abstract class PatternValueValidatorDescriptor<V extends PatternValueValidator>
    extends ValueValidatorDescriptor<String, V>
{
    private static final String USES_REG_EXP_DESCR_KEY = "usesRegExp";

    protected boolean usesRegExpr;

    protected PatternValueValidatorDescriptor(final String propName,
                                              final String criterion,
                                              final boolean acceptingValidation,
                                              final boolean usesRegExpr)
    {
        super(propName, criterion, acceptingValidation);
        this.usesRegExpr = usesRegExpr;
    }

    public boolean usesRegularExpression()
    {
        return this.usesRegExpr;
    }

    @Override
    protected String createDescription()
    {
        StringBuilder strBuilder = new StringBuilder();
        createDescription(strBuilder);
        return strBuilder.toString();
    }

    /**
     * Subclasses extend this overload by calling super first, so their pairs follow these two. For
     * example, msg with .*timeout.* and regex on gives msg=.*timeout.*;usesRegExp=true;.
     */
    protected void createDescription(final StringBuilder strBuilder)
    {
        appendDescriptionKeyValuePair(strBuilder, this.propName, this.criterion);
        appendDescriptionKeyValuePair(strBuilder, USES_REG_EXP_DESCR_KEY,
                                      Boolean.toString(this.usesRegExpr));
    }
}
