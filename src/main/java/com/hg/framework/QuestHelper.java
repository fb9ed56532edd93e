/*
 * Bridges Google Play Games quests to native code for one social gaming backend. Each operation
 * issues an asynchronous Games.Quests call with the backend's API client. In its result callback,
 * it pushes the affected quest through updateNativeQuest before firing the matching accepted,
 * claimed, loaded or failure event, so native code holds current quest data when the event
 * arrives. Quest states are translated into the CC_QUEST_STATE codes by mapQuestState. Completion
 * notifications arrive through the nested UpdateListener, which fans them out to every attached
 * helper, and the quests UI result is handled in onQuestsUIClosed.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.quest.Quests.AcceptQuestResult;
import com.google.android.gms.games.quest.Quests.ClaimMilestoneResult;
import com.google.android.gms.games.quest.Quests.LoadQuestsResult;

import java.util.ArrayList;

public class QuestHelper {

	private static final String TAG = "SocialGamingBackend-GooglePlay";

	/**
	 * State codes sent to native code; 0 covers a null quest or any state not mapped below.
	 */
	private static final int CC_QUEST_STATE_UNKNOWN = 0;
	private static final int CC_QUEST_STATE_UPCOMING = 1;
	private static final int CC_QUEST_STATE_OPEN = 2;
	private static final int CC_QUEST_STATE_ACCEPTED = 3;
	private static final int CC_QUEST_STATE_COMPLETED = 4;
	private static final int CC_QUEST_STATE_CLAIMED = 5;
	private static final int CC_QUEST_STATE_EXPIRED = 6;
	private static final int CC_QUEST_STATE_FAILED = 7;
	
	/**
	 * Play Games quest listener that forwards each non-null completed quest to all attached
	 * helpers in attach order.
	 */
	public static class UpdateListener implements QuestUpdateListener {
		
		public static boolean isAttached = false;

		private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();
		private boolean mEnableDebugLogs = false;
		
		public UpdateListener(boolean enableDebugLogs) {
			mEnableDebugLogs = enableDebugLogs;
		}
		
		/**
		 * Ignores null and helpers already attached, so a helper is notified at most once per
		 * completion.
		 */
		public void attachListener(QuestHelper listener) {
			if (!mAttachedListeners.contains(listener) && (listener != null)) {
				mAttachedListeners.add(listener);
			}
		}
		
		public int getListenerCount() {
			return mAttachedListeners.size();
		}
		
		@Override
		public void onQuestCompleted(final Quest quest) {
			if (quest != null) {
				if (mEnableDebugLogs) {
					Log.i(TAG, "SocialGamingBackendGooglePlay(): onQuestCompleted");
					Log.i(TAG, "    QuestID: " + quest.getQuestId());
					Log.i(TAG, "    Name: " + quest.getName());
					Log.i(TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				for (QuestHelper listener : mAttachedListeners) {
					listener.onQuestCompleted(quest);
				}
			}
		}
		
		public void removeListener(QuestHelper listener) {
			mAttachedListeners.remove(listener);
		}
		
	}
	
	/**
	 * Supplies the module identifier, API client and quests request code used by the calls below.
	 */
	private SocialGamingBackendGooglePlay mBackend = null;
	private boolean mEnableDebugLogs = false;
	
	public QuestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
	}
	
	/**
	 * Reads quest fields plus the current milestone's ID, progress, target and completion reward
	 * data, and sends them with the mapped state as one quest-received event.
	 */
	private void updateNativeQuest(final Quest quest) {
		Milestone milestone = quest.getCurrentMilestone();
		SocialGamingManager.fireOnQuestReceived(
				mBackend.getModuleIdentifier(), 
				quest.getQuestId(), 
				quest.getName(), 
				quest.getDescription(), 
				milestone.getMilestoneId(), 
				milestone.getCurrentProgress(), 
				milestone.getTargetProgress(), 
				quest.getIconImageUrl(), 
				quest.getBannerImageUrl(), 
				quest.getStartTimestamp(), 
				quest.getEndTimestamp(), 
				mapQuestState(quest),
				milestone.getCompletionRewardData());
	}
	
	/**
	 * A null or empty ID fails synchronously with no server call; otherwise the outcome arrives
	 * later in the callback.
	 */
	public void acceptQuest(final String questID) {
		if ((questID == null) || (questID.length() == 0)) {
			SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questID);
		} else {
			ResultCallback<AcceptQuestResult> resultCallback = new ResultCallback<AcceptQuestResult>() {
				@Override
				public void onResult(AcceptQuestResult result) {
					if (mEnableDebugLogs) {
						Log.i(TAG, "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestAccepted()");
						Log.i(TAG, "    StatusCode: " + result.getStatus().getStatusCode());
						Log.i(TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
					}
					
					int statusCode = result.getStatus().getStatusCode();
					Quest quest = result.getQuest();
					
					// Success needs both STATUS_OK and a returned quest; the failure event carries
					// the ID that was requested.
					if ((statusCode == GamesStatusCodes.STATUS_OK) && (quest != null)) {
						updateNativeQuest(quest);
						SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
					} else {
						SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questID);
					}
				}
			};
			
			PendingResult<AcceptQuestResult> result = Games.Quests.accept(mBackend.getApiClient(), questID);
			result.setResultCallback(resultCallback);
		}
	}
	
	/**
	 * Both IDs must be non-empty; a claim succeeds only when the status is OK and the result holds
	 * both the quest and the milestone.
	 */
	public void claimQuest(final String questID, final String milestoneID) {
		if ((questID == null) || (questID.length() == 0) || (milestoneID == null) || (milestoneID.length() == 0)) {
			SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questID, milestoneID);
		} else {
			ResultCallback<ClaimMilestoneResult> resultCallback = new ResultCallback<ClaimMilestoneResult>() {
				@Override
				public void onResult(ClaimMilestoneResult result) {
					if (mEnableDebugLogs) {
						Log.i(TAG, "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestClaimed()");
						Log.i(TAG, "    StatusCode: " + result.getStatus().getStatusCode());
						Log.i(TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
					}
					
					int statusCode = result.getStatus().getStatusCode();
					Quest quest = result.getQuest();
					Milestone milestone = result.getMilestone();
					
					if ((statusCode == GamesStatusCodes.STATUS_OK) && (quest != null) && (milestone != null)) {
						updateNativeQuest(quest);
						SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
					} else {
						SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questID, milestoneID);
					}
				}
			};
			
			PendingResult<ClaimMilestoneResult> result = Games.Quests.claim(mBackend.getApiClient(), questID, milestoneID);
			result.setResultCallback(resultCallback);
		}
	}
	
	/**
	 * Requests quests in all states, ending-soon first, without forcing a reload from the server.
	 */
	public void loadQuests() {
		
		ResultCallback<LoadQuestsResult> resultCallback = new ResultCallback<LoadQuestsResult>() {
			@Override
			public void onResult(LoadQuestsResult result) {
				if (mEnableDebugLogs) {
					Log.i(TAG, "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestsLoaded()");
					Log.i(TAG, "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i(TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				// The buffer is closed on failure too, so its data is released on both paths.
				if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
					result.getQuests().close();
					SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
				} else {
					QuestBuffer quests = result.getQuests();
					int questCount = quests.getCount();
					
					for (int i = 0; i < questCount; ++i) {
						Quest quest = quests.get(i);
						
						if (mEnableDebugLogs) {
							Log.i(TAG, "Quest: " + quest.getQuestId());	
							Log.i(TAG, "    Name: " + quest.getName());
							Log.i(TAG, "    Description: " + quest.getDescription());
							Log.i(TAG, "    State: " + mapQuestState(quest));
						}
						
						// Each quest must be forwarded before the buffer is closed, since buffer
						// entries are only valid while the buffer is open.
						updateNativeQuest(quest);
					}
					
					quests.close();
					// The loaded event comes after every quest has been pushed, so native code can
					// treat it as the end of the list.
					SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
				}
			}
		};
		
		PendingResult<LoadQuestsResult> result = Games.Quests.load(mBackend.getApiClient(), Quest.QUEST_STATE_ALL, Quests.SORT_ORDER_ENDING_SOON_FIRST, false);
		result.setResultCallback(resultCallback);
	}
	
	/**
	 * A current milestone that is claimed, or completed but unclaimed, wins over the quest's own
	 * state; e.g. an accepted quest whose milestone is completed but unclaimed maps to 4, not 3.
	 */
	public int mapQuestState(Quest quest) {
		int state = CC_QUEST_STATE_UNKNOWN;
		
		if (quest != null) {
			Milestone milestone = quest.getCurrentMilestone();
			if (milestone != null) {
				switch (milestone.getState()) {
	            case Milestone.STATE_CLAIMED:
	            	state = CC_QUEST_STATE_CLAIMED;
	            	return state;
	            case Milestone.STATE_COMPLETED_NOT_CLAIMED:
	            	state = CC_QUEST_STATE_COMPLETED;
	            	return state;
				}
			}
			
			// Quest states without a case here keep the value 0.
			switch (quest.getState()) {
			case Quest.STATE_UPCOMING:
				state = CC_QUEST_STATE_UPCOMING;
            	break;
			case Quest.STATE_OPEN:
				state = CC_QUEST_STATE_OPEN;
				break;
			case Quest.STATE_ACCEPTED:
				state = CC_QUEST_STATE_ACCEPTED;
            	break;
			case Quest.STATE_COMPLETED:
				state = CC_QUEST_STATE_COMPLETED;
            	break;
			case Quest.STATE_FAILED:
				state = CC_QUEST_STATE_FAILED;
				break;
			case Quest.STATE_EXPIRED:
				state = CC_QUEST_STATE_EXPIRED;
				break;
			}	
		}
		
		return state;
	}
	
	/**
	 * Pushes the quest first, then reports completion with the current milestone's ID.
	 */
	public void onQuestCompleted(final Quest quest) {
		updateNativeQuest(quest);
		SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	}
	
	/**
	 * An accepted quest is reported as accepted; a completed one starts a claim of its current
	 * milestone, whose callback sends the claimed or failed event; other states only refresh the
	 * quest data.
	 */
	public void onQuestSelected(final Quest quest) {
		if (quest != null) {
			updateNativeQuest(quest);
			
			if (quest.getState() == Quest.STATE_ACCEPTED) {
				SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
			} else if (quest.getState() == Quest.STATE_COMPLETED) {
				claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
			}
		}
	}

	/**
	 * The UI-closed event is fired for every result code; only RESULT_OK reads the quest from the
	 * returned intent.
	 */
	public void onQuestsUIClosed(int resultCode, Intent data) {
		if (mEnableDebugLogs) {
			Log.i(TAG, "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i(TAG, "    StatusCode: " + resultCode);
			Log.i(TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());
		
		if (resultCode == Activity.RESULT_OK) {
			QuestEntity quest = (QuestEntity)(data.getExtras().getParcelable(Quests.EXTRA_QUEST));
			if (quest.getState() == Quest.STATE_ACCEPTED) {
				updateNativeQuest(quest);
				SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
			} else if (quest.getState() == Quest.STATE_COMPLETED) {
				claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
			}
		}
	}

	/**
	 * Adds incrementation to the named Play Games event without waiting for or reporting a result.
	 */
	public void sendQuestEvent(String eventID, int incrementation) {
		Games.Events.increment(mBackend.getApiClient(), eventID, incrementation);
	}

	/**
	 * A null questID opens the list of quests in all states, otherwise that single quest; the
	 * activity result returns under the backend's quests request code.
	 */
	public void showQuests(String questID) {
		Intent intent;
		if (questID == null) {
			intent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
		} else {
			intent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questID);
		}

		FrameworkWrapper.getActivity().startActivityForResult(intent, mBackend.getShowQuestsRequestCode());
	}
}
