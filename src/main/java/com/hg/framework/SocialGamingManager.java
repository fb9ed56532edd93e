/*
 * Routes calls between native game code and pluggable social-gaming backends on Android. Inbound
 * command methods take a backend ID, look the backend up in a shared static map and post the
 * matching backend call to the activity's UI thread; an unknown ID is silently ignored. Backends
 * report results through the static fire methods. These flatten their arguments into a String
 * array, sometimes with a byte payload, tag it with a callback ordinal and hand it to
 * NativeMessageHandler together with the receiver stored by configure. A backend must be
 * registered with create before any command can reach it. Integers arriving from native code
 * select enum constants by ordinal, so both sides must keep enum order identical.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager
{
	/**
	 * The ordinal of each constant is the numeric callback ID sent to the receiver, so the
	 * declaration order is the contract: inserting or reordering a constant shifts the ID of every
	 * constant after it.
	 */
	private enum CallbackMethods
	{
		CALLBACK_FIRE_ON_LOGIN,
		CALLBACK_FIRE_ON_LOGIN_FAILED,
		CALLBACK_FIRE_ON_LOGOUT,
		CALLBACK_FIRE_ON_CREATE_PLAYER,
		CALLBACK_FIRE_ON_IMAGE_LOADED,
		CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,
		CALLBACK_FIRE_ON_SCORE_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
		CALLBACK_FIRE_ON_SCORES_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,
		CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
		CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
		CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
		CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_SENT,
		CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_DISMISSED,
		CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST,
		CALLBACK_FIRE_ON_RECEIVED_REQUESTS,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS,
		CALLBACK_FIRE_ON_REQUEST_RECEIVED,
		CALLBACK_FIRE_ON_REQUEST_REMOVED,
		CALLBACK_FIRE_ON_REQUESTS_SELECTED,
		CALLBACK_FIRE_ON_QUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
		CALLBACK_FIRE_ON_QUEST_CLAIMED,
		CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
		CALLBACK_FIRE_ON_QUEST_RECEIVED,
		CALLBACK_FIRE_ON_QUESTS_LOADED,
		CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
		CALLBACK_FIRE_ON_QUEST_COMPLETED,
	}
	
	/**
	 * Crosses the boundary as an ordinal in both directions: requestImage turns an int into a
	 * constant with values()[i], and fireOnImageLoaded sends the ordinal back as text, e.g. 1 maps
	 * to QUEST_ICON.
	 */
	public enum ImageRequestType
	{
		PLAYER_AVATAR,
		QUEST_ICON,
		QUEST_BANNER,
	}
	
	/**
	 * Passed as is to every fire call; it stays null until configure runs.
	 */
	private static INativeMessageReceiver sMessageReceiver = null;
	
	/**
	 * Keyed by the backend ID given to create. Reads, puts and removes happen on the caller's
	 * thread, before any work is posted to the UI thread.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends =
			new HashMap<String, SocialGamingBackend>();
	
	/**
	 * Replaces any earlier receiver; only callbacks fired after this call use the new one.
	 */
	public static void configure(final INativeMessageReceiver messageReceiver)
	{
		sMessageReceiver = messageReceiver;
	}
	
	/********************************************************************
	 * CREATE BACKENDS
	 *******************************************************************/
	
	public static boolean create(final String backendID, final String classname,
			final HashMap<String, String> parameters)
	{
		// Returns true only when reflection produced an instance. A second create with an existing
		// ID replaces the map entry without calling dispose on the backend it displaces.
		SocialGamingBackend sgb = createBackend(backendID, classname, parameters);
		if (sgb != null)
		{
			sBackends.put(backendID, sgb);
			return true;
		}
		return false;
	}
	
	/**
	 * Needs a public constructor taking (String, HashMap), because getConstructor only finds
	 * public ones. Each listed reflection failure is printed and leads to a null result. A class
	 * that is not a SocialGamingBackend instead throws ClassCastException at the cast, which is
	 * not caught here and reaches the caller of create.
	 */
	private static SocialGamingBackend createBackend(final String backendID,
			final String classname, final HashMap<String, String> parameters)
	{
		SocialGamingBackend sgb = null;
		try
		{
			// Expects a fully qualified class name; loading the class also runs its static
			// initializer.
			Class<?> cls = Class.forName(classname);
			Constructor<?> constr = cls.getConstructor(String.class, HashMap.class);
			// The backend receives the same ID that create uses as its map key, together with the
			// unchanged parameter map.
			sgb = (SocialGamingBackend) constr.newInstance(backendID, parameters);
		} catch (InstantiationException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return sgb;
	}
	
	/********************************************************************
	 * MANAGEMENT METHODS
	 *******************************************************************/
	
	public static void init(final String backendID)
	{
		// The lookup happens now, on the caller's thread. init itself runs later on the UI thread,
		// so this method returns before the backend is initialised.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.init();
				}
			});
		}
	}
	
	public static void dispose(final String backendID)
	{
		// Removing the backend right away makes later commands with this ID find nothing. The
		// captured reference still lets dispose run on the UI thread. When called off the UI
		// thread, runOnUiThread queues Runnables in order, so commands posted earlier from the
		// same thread run before dispose.
		final SocialGamingBackend sgb = sBackends.remove(backendID);
		if (sgb != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					sgb.dispose();
				}
			});
		}
	}
	
	/********************************************************************
	 * LOGIN & PLAYER METHODS
	 *******************************************************************/
	
	public static void login(final String backendID)
	{
		// Follows the same pattern as every command: look up now, do nothing for an unknown ID,
		// run the backend call later on the UI thread.
		final SocialGamingBackend sgb = sBackends.get(backendID);
		if (sgb != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					sgb.login();
				}
			});
		}
	}
	
	public static void logout(final String backendID)
	{
		// The outcome is reported asynchronously through fireOnLogout rather than through a return
		// value.
		final SocialGamingBackend sgb = sBackends.get(backendID);
		if (sgb != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					sgb.logout();
				}
			});
		}
	}
	
	public static void requestImage(final String backendID, final String objectIdentifier,
			final int requestType, final String imageUrl)
	{
		// objectIdentifier and imageUrl are passed through unchanged. Only requestType is
		// converted, inside the Runnable.
		final SocialGamingBackend sgb = sBackends.get(backendID);
		if (sgb != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The conversion runs on the UI thread, so an out-of-range requestType throws
					// ArrayIndexOutOfBoundsException there, after requestImage has already
					// returned.
					sgb.requestImage(objectIdentifier, ImageRequestType.values()[requestType],
							imageUrl);
				}
			});
		}
	}
	
	/********************************************************************
	 * CALLBACK METHODS
	 *******************************************************************/
	
	public static void fireOnLogin(final String backendID, final String identifier)
	{
		// Sends a one-element array holding the player identifier.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_LOGIN.ordinal(), backendID,
				new String[] { identifier });
	}
	
	public static void fireOnLoginFailed(final String backendID)
	{
		// Uses the overload without an argument array, whereas fireOnSocialGamingUIClosed and
		// other no-argument callbacks pass null explicitly.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(), backendID);
	}
	
	public static void fireOnLogout(final String backendID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_LOGOUT.ordinal(), backendID);
	}
	
	public static void fireOnImageLoaded(final String backendID, final String identifier,
			final ImageRequestType requestType, final byte[] data)
	{
		// Sends two strings, the identifier and the request type's ordinal as text, with the image
		// bytes as a separate payload; e.g. QUEST_BANNER is sent as "2".
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_IMAGE_LOADED.ordinal(), backendID, new String[] {
						identifier, String.valueOf(requestType.ordinal()) }, data);
	}
	
	public static void fireOnCreatePlayer(final String backendID, final String identifier,
			final String name, final String status)
	{
		// Sends three strings in this order: identifier, name, status.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(), backendID, new String[] {
						identifier, name, status });
	}
	
	public static void fireOnSocialGamingUIClosed(final String backendID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(), backendID, null);
	}
	
	/********************************************************************
	 * NATIVE LEADERBOARD METHODS
	 *******************************************************************/
	
	public static void requestScores(final String backendID, final String leaderboardID,
			final int context, final int timeScope, final boolean includePlayer)
	{
		final SocialGamingBackend sgb = sBackends.get(backendID);
		if (sgb != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Both ints select enum constants by ordinal inside the Runnable. Either value
					// out of range throws ArrayIndexOutOfBoundsException on the UI thread, not in
					// the caller.
					sgb.requestScores(leaderboardID, SocialGamingScore.Context.values()[context],
							SocialGamingScore.Timescope.values()[timeScope], includePlayer);
				}
			});
		}
	}
	
	public static void showLeaderboard(final String backendID, final String leaderboardIdentifier,
			final int context, final int timeScope)
	{
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Uses the same ordinal conversion as requestScores, so the same range rule
					// applies to context and timeScope.
					backend.showLeaderboard(leaderboardIdentifier,
							SocialGamingScore.Context.values()[context],
							SocialGamingScore.Timescope.values()[timeScope]);
				}
			});
		}
	}
	
	public static void fireOnScoresReceived(final String backendID,
			final String leaderboardIdentifier, final ArrayList<SocialGamingScore> scores)
	{
		// Layout: the leaderboard ID comes first, followed by one (player, score) pair per entry.
		// Two scores give length 5, [lb, p0, s0, p1, s1]; an empty list gives just [lb].
		String[] args = new String[1 + 2 * scores.size()];
		args[0] = leaderboardIdentifier;
		final int numScores = scores.size();
		for (int i = 0; i < numScores; ++i)
		{
			final int indexArgs = 1 + 2 * i;
			final SocialGamingScore score = scores.get(i);
			args[indexArgs + 0] = score.playerIdentifier;
			// The long score is sent as decimal text, e.g. 1200 becomes "1200".
			args[indexArgs + 1] = String.valueOf(score.score);
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_SCORES_RECEIVED.ordinal(), backendID, args);
	}
	
	public static void fireOnFailedToReceiveScores(final String backendID,
			final String leaderboardIdentifier)
	{
		// The only argument is the leaderboard ID whose scores could not be fetched.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES.ordinal(), backendID,
				new String[] { leaderboardIdentifier });
	}
	
	public static void sendScore(final String backendID, final String leaderboardID,
			final long score)
	{
		// The long score reaches the backend unchanged; the result comes back through
		// fireOnScoreSubmitted or fireOnFailedToSubmitScore.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.sendScore(leaderboardID, score);
				}
			});
		}
	}
	
	public static void fireOnScoreSubmitted(final String backendID,
			final String leaderboardIdentifier, final long score)
	{
		// Sends two strings, the leaderboard ID and the score as decimal text, in the same layout
		// as the failure callback.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_SCORE_SUBMITTED.ordinal(), backendID, new String[] {
						leaderboardIdentifier, String.valueOf(score) });
	}
	
	public static void fireOnFailedToSubmitScore(final String backendID,
			final String leaderboardIdentifier, final long score)
	{
		// Mirrors fireOnScoreSubmitted, so the receiver can read both callbacks the same way.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE.ordinal(), backendID,
				new String[] { leaderboardIdentifier, String.valueOf(score) });
	}
	
	/********************************************************************
	 * NATIVE ACHIEVEMENT METHODS
	 *******************************************************************/
	
	public static void requestAchievements(final String backendID)
	{
		// The achievement list comes back through fireOnAchievementsReceived or its failure
		// callback, not from this call.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.requestAchievements();
				}
			});
			
		}
	}
	
	public static void showAchievements(final String backendID)
	{
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.showAchievements();
				}
			});
		}
	}
	
	public static void setAchievementProgress(final String backendID,
			final String achievementIdentifier, final int steps, final int totalSteps,
			final boolean forceSend)
	{
		// steps and totalSteps are passed on as given, with no range check in this method;
		// forceSend is passed through unchanged.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.setAchievementProgress(achievementIdentifier, steps, totalSteps,
							forceSend);
				}
			});
		}
	}
	
	public static void unlockAchievement(final String backendID,
			final String achievementIdentifier, final boolean forceSend)
	{
		// Uses the same lookup-and-post pattern; forceSend is forwarded to the backend unchanged.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.unlockAchievement(achievementIdentifier, forceSend);
				}
			});
		}
	}
	
	public static void fireOnAchievementsReceived(final String backendID,
			final ArrayList<SocialGamingAchievement> achievements)
	{
		// Three strings per achievement and, unlike the scores layout, no leading count or ID. Two
		// achievements give six entries, [id0, prog0, flag0, id1, prog1, flag1]; an empty list
		// gives an empty array, not null.
		String[] args = new String[3 * achievements.size()];
		final int numAchievements = achievements.size();
		for (int i = 0; i < numAchievements; ++i)
		{
			final SocialGamingAchievement achievement = achievements.get(i);
			args[3 * i + 0] = achievement.achievementIdentifier;
			args[3 * i + 1] = String.valueOf(achievement.currentProgress);
			// The unlocked flag is sent as "1" or "0", not as "true" or "false".
			args[3 * i + 2] = String.valueOf(achievement.isUnlocked ? 1 : 0);
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(), backendID, args);
	}
	
	public static void fireOnFailedToReceiveAchievements(final String backendID)
	{
		// No arguments; the backend ID alone identifies the failed fetch.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(), backendID, null);
	}
	
	public static void fireOnAchievementUnlocked(final String backendID,
			final String achievementIdentifier)
	{
		// Sends a one-element array with the achievement ID; the submitted and failed-to-submit
		// callbacks below use the same shape.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(), backendID,
				new String[] { achievementIdentifier });
	}
	
	public static void fireOnAchievementSubmitted(final String backendID,
			final String achievementIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(), backendID,
				new String[] { achievementIdentifier });
	}
	
	public static void fireOnFailedToSubmitAchievement(final String backendID,
			final String achievementIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(), backendID,
				new String[] { achievementIdentifier });
	}
	
	/********************************************************************
	 * NATIVE REQUEST METHODS
	 *******************************************************************/

	public static void sendRequest(final String backendID, final int requestType,
			final byte[] requestData, final byte[] iconData, final String description)
	{
		// The request type is converted from its ordinal inside the Runnable. Both byte arrays and
		// the description are handed to the backend as the same references.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.sendRequest(SocialGamingRequest.RequestType.values()[requestType],
							requestData, iconData, description);
				}
			});
		}
	}
	
	public static void getRequests(final String backendID, final boolean queryInbox)
	{
		// queryInbox is forwarded as is; the results arrive through fireOnReceivedRequests or
		// fireOnFailedToReceiveRequests.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.getRequests(queryInbox);
				}
			});
		}
	}
	
	public static void dismissRequest(final String backendID, final String requestIdentifier)
	{
		// Takes a request identifier as produced by getRequestIdentifier on a request passed to
		// the request callbacks.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.dismissRequest(requestIdentifier);
				}
			});
		}
	}
	
	public static void acceptRequest(final String backendID, final String requestIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.acceptRequest(requestIdentifier);
				}
			});
		}
	}
	
	public static void showRequests(final String backendID)
	{
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.showRequests();
				}
			});
		}
	}
	
	public static void fireOnCreateNativeRequest(final String backendID,
			final String identifier, final String recipientIdentifier,
			final String senderIdentifier, final SocialGamingRequest.RequestType requestType,
			final byte[] requestData, boolean createNative)
	{
		// Sends five strings: identifier, recipient, sender, request type ordinal, and
		// createNative as "1" or "0". requestData travels as the byte payload.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST.ordinal(), backendID,
				new String[] { identifier, recipientIdentifier, senderIdentifier, String.valueOf(requestType.ordinal()), String.valueOf(createNative ? 1 : 0) }, requestData);
	}
	
	public static void fireOnRequestSent(final String backendID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(), backendID, null);
	}
	
	public static void fireOnFailedToSendRequest(final String backendID, boolean cancelled)
	{
		// The cancelled flag is sent as "1" or "0" in a one-element array.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST.ordinal(), backendID,
				new String[] { String.valueOf(cancelled ? 1 : 0) });
	}
	
	public static void fireOnRequestAccepted(final String backendID,
			final String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUEST_ACCEPTED.ordinal(), backendID,
				new String[] { requestIdentifier });
	}
	
	public static void fireOnFailedToAcceptRequest(final String backendID,
			final String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST.ordinal(), backendID,
				new String[] { requestIdentifier });
	}
	
	public static void fireOnRequestDismissed(final String backendID,
			final String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUEST_DISMISSED.ordinal(), backendID,
				new String[] { requestIdentifier });
	}
	
	public static void fireOnFailedToDismissRequest(final String backendID,
			final String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST.ordinal(), backendID,
				new String[] { requestIdentifier });
	}
	
	public static void fireOnReceivedRequests(final String backendID,
			final ArrayList<SocialGamingRequest> requests)
	{
		// Only identifiers are sent. createNativeRequest runs on each request in list order before
		// its identifier is read, and all of them run before the callback fires. An empty list
		// sends an empty array.
		String[] requestIdentifiers = new String[requests.size()];
		final int numRequests = requests.size();
		for (int i = 0; i < numRequests; ++i)
		{
			SocialGamingRequest request = requests.get(i);
			request.createNativeRequest();
			requestIdentifiers[i] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_RECEIVED_REQUESTS.ordinal(), backendID,
				requestIdentifiers);
	}
	
	public static void fireOnFailedToReceiveRequests(final String backendID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS.ordinal(), backendID, null);
	}
	
	public static void fireOnRequestReceived(final String backendID,
			final SocialGamingRequest request)
	{
		// As in fireOnReceivedRequests, createNativeRequest runs before the identifier is read and
		// before the callback fires.
		request.createNativeRequest();
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUEST_RECEIVED.ordinal(), backendID,
				new String[] { request.getRequestIdentifier() });
	}
	
	public static void fireOnRequestRemoved(final String backendID,
			final String requestIdentifier)
	{
		// Takes only the identifier; no createNativeRequest call is made for a removal.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUEST_REMOVED.ordinal(), backendID,
				new String[] { requestIdentifier });
	}
	
	public static void fireOnRequestsSelected(final String backendID, final ArrayList<SocialGamingRequest> requests, final boolean fromNotification)
	{
		// Index 0 holds the fromNotification flag and identifiers start at index 1. Two requests
		// selected from a notification give ["1", id0, id1].
		String[] requestIdentifiers = new String[1+requests.size()];
		requestIdentifiers[0] = String.valueOf(fromNotification ? 1 : 0);
		final int numRequests = requests.size();
		for (int i = 0; i < numRequests; ++i)
		{
			SocialGamingRequest request = requests.get(i);
			request.createNativeRequest();
			requestIdentifiers[i+1] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_REQUESTS_SELECTED.ordinal(), backendID,
				requestIdentifiers);
	}
	
	/********************************************************************
	 * NATIVE QUEST METHODS
	 *******************************************************************/
	
	public static void loadQuests(final String backendID)
	{
		// Uses the same lookup-and-post pattern. Results arrive through the quest callbacks, such
		// as fireOnQuestsLoaded or fireOnFailedToLoadQuests.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.loadQuests();
				}
			});
		}
	}
	
	public static void fireOnQuestsLoaded(final String backendID)
	{
		// No arguments; the callback ID and backend ID are the whole message.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(), backendID, null);
	}
	
	public static void fireOnFailedToLoadQuests(final String backendID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS.ordinal(), backendID, null);
	}
	
	/**
	 * Array positions the receiver relies on: 0 questID, 1 name, 2 description, 3 milestoneID, 4
	 * and 5 current and target progress, 6 and 7 icon and banner URLs, 8 and 9 start and end
	 * timestamps, 10 questState.
	 */
	public static void fireOnQuestReceived(final String backendID, final String questID, final String name, final String description, final String milestoneID, final long currentProgress, final long targetProgress, final String iconImageUrl, final String bannerImageUrl, final long startTimestamp, final long endTimestamp, final int questState, final byte[] rewardData)
	{
		// Eleven strings in a fixed order, with all long and int values turned to decimal text.
		// rewardData travels as the separate byte payload.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_QUEST_RECEIVED.ordinal(), backendID, new String[] {questID, name, description, milestoneID, String.valueOf(currentProgress), String.valueOf(targetProgress), iconImageUrl, bannerImageUrl, String.valueOf(startTimestamp), String.valueOf(endTimestamp), String.valueOf(questState)}, rewardData);
	}
	
	public static void acceptQuest(final String backendID, final String questID)
	{
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.acceptQuest(questID);
				}
			});
		}
	}
	
	public static void sendQuestEvent(final String backendID, final String eventID, final int increment)
	{
		// increment is forwarded unchanged; this method does not check its sign or size.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.sendQuestEvent(eventID, increment);
				}
			});
		}
	}
	
	public static void fireOnQuestAccepted(final String backendID, final String questID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_QUEST_ACCEPTED.ordinal(), backendID, new String[] {questID});
	}
	
	public static void fireOnFailedToAcceptQuest(final String backendID, final String questID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST.ordinal(), backendID, new String[] {questID});
	}
	
	public static void fireOnQuestCompleted(final String backendID, final String questID, final String milestoneID)
	{
		// Sends two strings, quest ID then milestone ID.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_QUEST_COMPLETED.ordinal(), backendID, new String[] {questID, milestoneID});
	}
	
	public static void claimQuest(final String backendID, final String questID, final String milestoneID)
	{
		// Both IDs go to the backend; the result comes back through fireOnQuestClaimed or
		// fireOnFailedToClaimQuest.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.claimQuest(questID, milestoneID);
				}
			});
		}
	}
	
	public static void fireOnQuestClaimed(final String backendID, final String questID)
	{
		// The success case sends only the quest ID, one element shorter than the failure callback
		// below it.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_QUEST_CLAIMED.ordinal(), backendID, new String[] {questID});
	}
	
	/**
	 * Failure carries the milestone ID alongside the quest ID, matching fireOnQuestCompleted.
	 */
	public static void fireOnFailedToClaimQuest(final String backendID, final String questID, final String milestoneID)
	{
		NativeMessageHandler.fireNativeCallback(sMessageReceiver,
				CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST.ordinal(), backendID, new String[] {questID, milestoneID});
	}
	
	public static void showQuests(final String backendID, final String questIdentifier)
	{
		// questIdentifier is forwarded unchanged to the backend on the UI thread.
		final SocialGamingBackend backend = sBackends.get(backendID);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.showQuests(questIdentifier);
				}
			});
		}
	}
}
