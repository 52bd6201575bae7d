final class ErrorRecorder
{
	private static Exception firstError;

	static void recordError(Exception ex, String str)
	{
		if(firstError == null)
			firstError = ex;
	}
}
