package VelriLin;

// Base of the objects that carry a name.
public abstract class BaseNamedObject {
}
