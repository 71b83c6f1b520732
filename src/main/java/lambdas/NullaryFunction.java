package lambdas;

public interface NullaryFunction {
    Object call();
}
