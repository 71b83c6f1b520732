package lambdas;

public interface UnaryFunction {
    Object invoke(Object argument);
}
