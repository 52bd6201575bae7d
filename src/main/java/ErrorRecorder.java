/**
 * Keeps the first exception passed to recordError; later calls leave it unchanged.
 */
final class ErrorRecorder
{
	private static Exception firstError;

	static void recordError(Exception ex, String routineName)
	{
		if(firstError == null)
			firstError = ex;
	}
}
