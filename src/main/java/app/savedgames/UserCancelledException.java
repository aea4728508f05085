/*
 * Empty checked exception; the conflict dialog's third button fails its callback with it.
 */
package app.savedgames;

public class UserCancelledException extends Exception
{
  
}
