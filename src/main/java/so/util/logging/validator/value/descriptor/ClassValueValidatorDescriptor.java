/*
 * Describes a class-name check that hands itself to each new ClassValueValidator. It carries the
 * pattern criterion and regular-expression flag from PatternValueValidatorDescriptor plus its own
 * usesInheritance flag.
 */
package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.value.ClassValueValidator;

public class ClassValueValidatorDescriptor
    extends PatternValueValidatorDescriptor<ClassValueValidator>
{
    private static final String USES_INHERITANCE_DESCR_KEY = "usesInheritance";

    private boolean usesInheritance;

    public ClassValueValidatorDescriptor(final String propName,
                                         final String criterion,
                                         final boolean acceptingValidation,
                                         final boolean usesRegExpr,
                                         final boolean usesInheritance)
    {
        super(propName, criterion, acceptingValidation, usesRegExpr);
        this.usesInheritance = usesInheritance;
    }

    public boolean usesInheritance()
    {
        return this.usesInheritance;
    }

    @Override
    protected void createDescription(final StringBuilder strBuilder)
    {
        // Parent pairs come first. So propName excClass, criterion java.io.IOException, no regex
        // and inheritance on give
        // excClass=java.io.IOException;usesRegExp=false;usesInheritance=true;.
        super.createDescription(strBuilder);
        appendDescriptionKeyValuePair(strBuilder, USES_INHERITANCE_DESCR_KEY,
                                      Boolean.toString(this.usesInheritance));
    }

    @Override
    public ClassValueValidator createValidator()
    {
        // Each call builds a new validator from this descriptor.
        return new ClassValueValidator(this);
    }
}
