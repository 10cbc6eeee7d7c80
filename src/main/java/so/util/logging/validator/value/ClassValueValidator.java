package so.util.logging.validator.value;

import so.util.logging.validator.value.descriptor.ClassValueValidatorDescriptor;

/**
 * The value is a class name. With inheritance, the names of its superclasses and interfaces are
 * matched too; a name that cannot be loaded is matched as a name alone.
 */
public class ClassValueValidator extends PatternValueValidator
{
    // Instance variables
    private final boolean usesInheritance;

    // Constructors
    public ClassValueValidator(final ClassValueValidatorDescriptor descriptor)
    {
        super(descriptor);
        this.usesInheritance = descriptor.usesInheritance();
    }

    // Instance methods
    @Override
    protected boolean meetsCriterion(final Object value)
    {
        if (!(value instanceof String)) {
            return false;
        }

        String className = (String) value;

        if (this.usesInheritance) {
            try {
                //loaded without being initialised
                return matches(Class.forName(className, false,
                                             Thread.currentThread().getContextClassLoader()));
            } catch (ClassNotFoundException cnfExc) {
                //matched as a name alone
            }
        }

        return matches(className);
    }

    private boolean matches(final Class<?> cls)
    {
        if (cls == null) {
            return false;
        }

        if (matches(cls.getName()) || matches(cls.getSuperclass())) {
            return true;
        }

        for (Class<?> iface : cls.getInterfaces()) {
            if (matches(iface)) {
                return true;
            }
        }

        return false;
    }
}
