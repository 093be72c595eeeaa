/*
 * Fetches one item by id through a Retrofit endpoint method chosen at runtime by annotations, and
 * reports it through a two-method callback. getObject builds the endpoint proxy with the shared
 * client, asks getCallMethod for the marked method that serves the requested result class, invokes
 * it with the id and enqueues the call. When a response arrives, the body's SingleItemList getter
 * must return exactly one element, which goes to onResponse. Any exception, whether thrown before
 * enqueueing or in the response handler, goes to onFailure instead.
 */
package de.zenverio.freizeitparkcheck.api.single.item;

import androidx.annotation.NonNull;

import de.zenverio.freizeitparkcheck.api.HttpClient;

import java.lang.reflect.Method;
import java.util.List;
import java.util.NoSuchElementException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleItemEndpoint
{
	public static <T, RESULT, ENDPOINT> void getObject(
			@NonNull Class<ENDPOINT> clazz,
			@NonNull Class<RESULT> callReturn,
			long id,
			@NonNull SingleItemCallback<RESULT> callback)
	{
		try
		{
			ENDPOINT endpoint = HttpClient.getHttpClient().create(clazz);

			Call<T> call = (Call<T>) getCallMethod(clazz, callReturn).invoke(endpoint, id);

			if (call == null)
			{
				throw new NullPointerException();
			}

			call.enqueue(new Callback<T>()
			{
				@Override
				public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response)
				{
					try
					{
						// A null body from an error status makes this line throw, and the catch
						// turns that into onFailure.
						for (Method m : response.body().getClass().getMethods())
						{
							if (m.isAnnotationPresent(SingleItemList.class))
							{
								Object list = m.invoke(response.body());

								if (list == null)
								{
									throw new NoSuchElementException();
								}

								List<RESULT> results = (List<RESULT>) list;
								if (results.size() != 1)
								{
									throw new NoSuchElementException();
								}
								callback.onResponse(results.get(0));
							}
						}
					}
					catch (Exception e)
					{
						callback.onFailure(e);
					}
				}

				@Override
				public void onFailure(@NonNull Call<T> call, @NonNull Throwable t)
				{
					callback.onFailure(t);
				}
			});
		}
		catch (Exception e)
		{
			callback.onFailure(e);
		}
	}

	private static <T> Method getCallMethod(@NonNull final Class<?> curClazz, @NonNull final Class<T> searchForClazz)
	{
		for (Method m : curClazz.getDeclaredMethods())
		{
			if (m.isAnnotationPresent(SingleItemCall.class))
			{
				SingleItemCall call = m.getAnnotation(SingleItemCall.class);

				// Matches when value is the requested class or a supertype of it, so a method
				// marked with Object.class would serve any request.
				if (call != null && call.value().isAssignableFrom(searchForClazz))
				{
					return m;
				}
			}
		}
		throw new NoSuchElementException();
	}

	public interface SingleItemCallback<T>
	{
		void onResponse(T object);

		void onFailure(Throwable e);
	}
}
