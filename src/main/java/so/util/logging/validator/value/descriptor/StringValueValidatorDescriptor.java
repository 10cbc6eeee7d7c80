/*
 * Describes a plain string-property check, adding nothing to the pattern criterion and
 * regular-expression flag inherited from PatternValueValidatorDescriptor; its description has just
 * the two inherited pairs.
 */
package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.value.StringValueValidator;

public class StringValueValidatorDescriptor
        extends PatternValueValidatorDescriptor<StringValueValidator> {

    public StringValueValidatorDescriptor(final String propName,
                                          final String criterion,
                                          final boolean acceptingValidation,
                                          final boolean usesRegExpr) {
        super(propName, criterion, acceptingValidation, usesRegExpr);
    }

    @Override
    public StringValueValidator createValidator() {
        // Each call builds a new validator.
        return new StringValueValidator(this);
    }
}
