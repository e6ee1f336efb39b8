/*
 * Hosts a single conversation screen. From the intent extras it picks a one-to-one
 * MessageFragment, a MessageFragmentGroup (by group id, or by a group name plus selected numbers),
 * or a PlaceholderFragment, both at creation and on each new intent. It starts the dialer and
 * contact services at creation. It listens for a local exit broadcast, which it passes on to the
 * dialer GUI before finishing, and it keeps a static reference to the live instance for
 * getInstance. Messages, selected numbers and picked emoticons from elsewhere go to whichever
 * fragment is current. The back key closes that fragment's open modes or panels one at a time
 * before the screen is left.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.ims.emoticons.OnEmoticonSelectedListener;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.SignalDispatcher;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements OnEmoticonSelectedListener, MessageCallbacks {

	/**
	 * While true, the next onNewIntent only clears the flag and keeps the current conversation.
	 * onResume also clears it, so it lasts at most until the next new intent or resume.
	 */
	public static boolean skipNextIntent = false;
	private boolean smsSignal;
	/**
	 * The fragment placed in R.id.container. Every forwarding method checks its runtime type
	 * before casting.
	 */
	private Fragment currentFragment;
	private Handler handler;
	private boolean fromNotification;
	private boolean fromCallNotification;
	private ProgressDialog progressDialog;

	/**
	 * Acts on any broadcast whose extras hold an "exit" key, whatever its value. It sends an exit
	 * broadcast on the dialer GUI action and then finishes this activity. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("exit")) {
					MessageActivity activity = MessageActivity.this;
					Intent intent1 = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent1.putExtra("exit", "exit");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent1);
					activity.finish();
				}
			}
		}
	};
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null when no
	 * instance has been created or the last one was destroyed.
	 */
	static MessageActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, DialerService.class));
		startService(new Intent(this, ContactManagerService.class));

		setContentView(R.layout.activity_message);
		Log.i("bugbugdebugbug", "MessageActivity onCreate");
		handler = new Handler();
		// Posted to the main-thread handler, so the empty task callback is installed on a later
		// pass of the message loop, after onCreate has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				SignalDispatcher.setTaskCallback(new SignalDispatcher.TaskCallback() {
				});

			}
		});
		LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
		// On a fresh start the fragment is chosen from the intent. On re-creation the fragment
		// manager has already restored it, so it is only looked up.
		if (savedInstanceState == null) {
			String intent_phoneNumber = getIntent()
					.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
			String intent_groupId = getIntent().getStringExtra("group_id");
			String intent_groupname = getIntent().getStringExtra("GROUP_NAME");
			smsSignal = getIntent().getBooleanExtra("KEY_SMS_SIGNAL", false);
			fromNotification = getIntent()
					.getBooleanExtra("MESSAGE_FRAGMENT_FROM_NOTIFICATION", false);
			fromCallNotification = getIntent().getBooleanExtra(
					"IS_COMING_FROM_CALL_PROGRESSING_BY_NOTFICATION_CLICK", false);
			ArrayList<String> selectedNumbers = getIntent().getStringArrayListExtra("SELECTED_NUMBERS");
			// The checks run in order, so an intent with both a group id and a phone number opens
			// the group. The name-plus-numbers case also needs a SELECTED_NUMBERS list with at
			// least one entry.
			if (intent_groupId != null) {
				currentFragment = MessageFragmentGroup.newInstance(intent_groupId, fromNotification,
						fromCallNotification);
			} else if (intent_phoneNumber != null && intent_groupId == null) {
				currentFragment = MessageFragment.newInstance(intent_phoneNumber, smsSignal, fromNotification,
						fromCallNotification);
			} else if (intent_groupname != null && selectedNumbers.size() > 0) {
				currentFragment = MessageFragmentGroup.newInstanceForNumbers(intent_groupname, selectedNumbers,
						fromNotification, fromCallNotification);
			} else {
				currentFragment = new PlaceholderFragment();
			}
			// replace removes any fragment already in the container before adding the new one.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, null).commit();
		} else {
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		}
		try {
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);

		MessageActivity.instance = this;

		// Sent on every creation, after the instance reference is set.
		IntentUtil.sendChangeStatus(this);
	}

	public static MessageActivity getInstance() {
		return instance;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("bugbugdebugbug", "MessageActivity onNewIntent");
		// The callback is reset on every new intent, including intents skipped by the flag below.
		handler.post(new Runnable() {
			@Override
			public void run() {
				SignalDispatcher.setTaskCallback(new SignalDispatcher.TaskCallback() {
				});

			}
		});
		if (skipNextIntent) {
			skipNextIntent = false;
			return;
		}
		// While the call screen reports it is running, new intents are only logged, and the
		// current conversation stays on screen.
		if (!CallFrameGUIActivity.isRunning) {
			String intent_phoneNumber = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
			String intent_groupId = intent.getStringExtra("group_id");
			String intent_groupname = intent.getStringExtra("GROUP_NAME");
			ArrayList<String> selectedNumbers = intent.getStringArrayListExtra("SELECTED_NUMBERS");
			smsSignal = intent.getBooleanExtra("KEY_SMS_SIGNAL", false);
			fromNotification = intent.getBooleanExtra("MESSAGE_FRAGMENT_FROM_NOTIFICATION", false);
			fromCallNotification = intent.getBooleanExtra(
					"IS_COMING_FROM_CALL_PROGRESSING_BY_NOTFICATION_CLICK", false);
			if (intent_groupId != null) {
				currentFragment = MessageFragmentGroup.newInstance(intent_groupId, fromNotification,
						fromCallNotification);
			} else if (intent_phoneNumber != null && intent_groupId == null) {
				currentFragment = MessageFragment.newInstance(intent_phoneNumber, smsSignal, fromNotification,
						fromCallNotification);
			} else if (intent_groupname != null && selectedNumbers.size() > 0) {
				currentFragment = MessageFragmentGroup.newInstanceForNumbers(intent_groupname, selectedNumbers,
						fromNotification, fromCallNotification);
			} else {
				currentFragment = new PlaceholderFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, null).commit();
		} else {
			Log.i("bugbugdebugbug", "MessageActivity onNewIntent returning");
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing here means a skip request set before the activity resumes cannot swallow a
		// later intent.
		skipNextIntent = false;
		Log.i("bugbugdebugbug", "MessageActivity onResume");

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("bugbugdebugbug", "MessageActivity onPause");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes the message to handleMessage on the current one-to-one or group fragment. For any
	 * other fragment, or none, it is dropped.
	 */
	@Override
	public void sendToFragment(int msgID, String message) {
		if (currentFragment != null) {
			if (currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup) {
				if (currentFragment instanceof MessageFragment) {
					((MessageFragment) currentFragment).handleMessage(msgID, message);
				} else if (currentFragment instanceof MessageFragmentGroup) {
					((MessageFragmentGroup) currentFragment).handleMessage(msgID, message);
				}
			}

		}
	}

	/**
	 * Stores the caller's list reference directly in the fragment's field, so later changes to
	 * that list are seen by the fragment.
	 */
	@Override
	public void setSelectedNumbers(ArrayList<String> multiSelectedNumbers) {
		if (currentFragment != null) {
			if (currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup) {
				if (currentFragment instanceof MessageFragment) {
					((MessageFragment) currentFragment).selectedNumbers = multiSelectedNumbers;
				} else {
					((MessageFragmentGroup) currentFragment).selectedNumbers = multiSelectedNumbers;
				}
			}

		}
	}

	/**
	 * The fragment first gets its own back callback, then one layer is closed per press. For
	 * one-to-one: a non-normal toolbar returns to normal, otherwise an open attachment panel,
	 * otherwise an open emoticon panel along with the keyboard. Only when none of these is open is
	 * the draft saved and the screen left. Exceptions are printed and swallowed.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (currentFragment != null) {
				if (currentFragment instanceof MessageFragment) {
					((MessageFragment) currentFragment).onBackPressedFromActivity();
				}
				if (currentFragment instanceof MessageFragmentGroup) {
					((MessageFragmentGroup) currentFragment).onBackPressedFromActivity();
				}
			}
			if (currentFragment != null) {
				boolean isNormalState = true;
				if (currentFragment instanceof MessageFragment) {
					final MessageFragment fragment = (MessageFragment) currentFragment;
					if (fragment.toolBarType != MessageFragment.ToolBarType.Normal) {
						fragment.toolBarType = MessageFragment.ToolBarType.Normal;
						fragment.refreshToolBar();
						isNormalState = false;
					} else {
						if (fragment.attachmentPanel.getVisibility() == View.VISIBLE) {
							fragment.hideAttachmentPanel();
							isNormalState = false;
						} else if (fragment.emoticonPanel.getVisibility() == View.VISIBLE) {
							fragment.emoticonPanel.setVisibility(View.GONE);
							fragment.inputMethodManager.hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
							isNormalState = false;
						} else if (fragment.messageInput != null) {
							// The draft is keyed by the static currentNumber of MessageFragment,
							// not by an instance field.
							DraftStore.saveDraft(MessageFragment.currentNumber,
									fragment.messageInput.getText().toString());
						}
					}
					if (isNormalState) {
						super.onBackPressed();
						return;
					}
				}
				// The group order differs from one-to-one: toolbar or selection mode first, then
				// the emoticon panel, then the attachment panel. The draft is saved only when
				// nothing was closed.
				if (currentFragment instanceof MessageFragmentGroup) {
					final MessageFragmentGroup fragment = (MessageFragmentGroup) currentFragment;
					if (fragment.toolBarType != MessageFragmentGroup.ToolBarType.Normal) {
						fragment.exitSelectionMode();
						isNormalState = false;
					} else if (fragment.selectionMode) {
						fragment.exitSelectionMode();
						isNormalState = false;
					} else if (fragment.emoticonPanel.getVisibility() == View.VISIBLE) {
						fragment.emoticonPanel.setVisibility(View.GONE);
						fragment.inputMethodManager.hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
						isNormalState = false;
					} else if (fragment.attachmentPanel.getVisibility() == View.VISIBLE) {
						fragment.hideAttachmentPanel();
						isNormalState = false;
					} else if (fragment.emoticonPanel.getVisibility() != View.VISIBLE) {
						if (fragment.messageInput != null) {
							// The group draft is keyed by the static currentGroupId.
							DraftStore.saveDraft(MessageFragmentGroup.currentGroupId,
									fragment.messageInput.getText().toString());
						}
					} else {
						fragment.emoticonPanel.setVisibility(View.GONE);
						if (fragment.selectedNumbers != null)
							fragment.selectedNumbers.clear();
						isNormalState = false;
					}

					if (isNormalState) {
						super.onBackPressed();
						return;
					}
				}
				// Reached only when a layer was closed, so the activity stays open.
				if (currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup) {
					return;
				}
			}
			// The placeholder or a missing fragment goes straight to the default back behaviour.
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onEmoticonPicked(int arrayID) {
		if (currentFragment != null) {
			if (currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup) {
				if (currentFragment instanceof MessageFragment) {
					MessageFragment fragment = (MessageFragment) currentFragment;
					fragment.messageInput.append(MessageFragment.getEmoticonText(arrayID));
					fragment.messageInput.setSelection(fragment.messageInput.length());
				} else if (currentFragment instanceof MessageFragmentGroup) {
					MessageFragmentGroup fragment = (MessageFragmentGroup) currentFragment;
					fragment.messageInput.append(MessageFragmentGroup.getEmoticonText(arrayID));
					fragment.messageInput.setSelection(fragment.messageInput.length());

				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Mirrors the registration in onCreate, and clears the static reference so getInstance no
		// longer returns this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
		Log.i("bugbugdebugbug", "MessageActivity onDestroy");
		MessageActivity.instance = null;
		super.onDestroy();

	}

}
