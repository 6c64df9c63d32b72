/*
 * Declares a sink that takes one text message per call.
 */
package dorriria.api.log;

public interface ILogger {

  void log(String message);
}
