package base;

// common marker of the app.functions interfaces
public interface BaseFunction {
}
