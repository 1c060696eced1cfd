/*
 * Provides the task view's toolbar actions as shared static Action objects: login, pass, reject,
 * next and previous page, refresh, and re-sending a notification to a task's reviewers. Each
 * static block builds one action and gives it a localized label, an icon and, for all but the
 * notification action, a tooltip. Pass and reject need a successful login, tracked in the shared
 * hasLogin flag. They then ask for confirmation and go through changeTaskStatus, which checks the
 * selected task, submits the result remotely and then updates local storage. Most paths end by
 * reloading the active view's grid.
 */
package com.alibaba.itu.tala.ui.view.task;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewTaskHandler;
import com.alibaba.itu.tala.model.Task;
import com.alibaba.itu.tala.service.AoneTaskService;
import com.alibaba.itu.tala.util.AOneI18n;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.SendMessage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action of the TaskView
 * 
 */
public class TaskViewerAction {
	/**
	 * Shared by LOGIN, PASS and REJECT; they set it to true after a successful user check, and the
	 * code shown here never sets it back to false.
	 */
	public static boolean hasLogin = false;
	public static final Action PASS;
	public static final Action REJECT;
	public static final Action NEXT;
	public static final Action PREVIOUS;
	public static final Action REFRESH;
	public static final Action LOGIN;
	public static Task selectedTask;
	public static final Action WWNOTIFY;

	
	/**
	 * OA 登陆AOne
	 */
	static {
		LOGIN = new Action() {
			// The dialog is built with the stored default reviewer, and the static checkUser call
			// then decides whether the login succeeded; on failure nothing is saved or refreshed.
			public void run() {
				// 执行Aone登录dialog
				new AOneLoginDialog(getDefaultReviewer());
				//Check User
				if (AOneLoginDialog.checkUser()) {
					hasLogin = true;
					//save reviewer
					IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
					// Saving the account here matters because getDefaultReviewer reads this key
					// later, so PASS and REJECT submit as the account that last logged in.
					store.setValue("ReviewerDefault", AOneLoginDialog.aoneAccount);
					//集中处理，刷新task列表
					handleRefreshAction();
				}
			}
		};
		String loginLabelKey = "TaskViewerAction.label.Login";
		String loginToolTipKey = "TaskViewerAction.toolTip.Login";
		LOGIN.setText(AOneI18n.getString(loginLabelKey));
		LOGIN.setToolTipText(AOneI18n.getString(loginToolTipKey));
		LOGIN.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/login.png"));
	}

	static {
		PASS = new Action() {
			// If the user is not logged in and the login check fails, nothing happens at all: no
			// confirmation dialog and no refresh.
			public void run() {
			//未登陆，需先登陆
			if (!hasLogin) {
				// 未登录>>执行Aone登录dialog
				new AOneLoginDialog(getDefaultReviewer());
				// is login
				if (AOneLoginDialog.checkUser()) {
					hasLogin = true;
					handlePassAction(getDefaultReviewer());
					//集中处理，刷新task列表
					handleRefreshAction();
				}
			} else {// 已登陆
				handlePassAction(getDefaultReviewer());
				//集中处理，刷新task列表
				handleRefreshAction();
			}
			}
		};
		String passLabelKey = "TaskViewerAction.label.pass";
		String passToolTipKey = "TaskViewerAction.toolTip.pass";
		PASS.setText(AOneI18n.getString(passLabelKey));
		PASS.setToolTipText(AOneI18n.getString(passToolTipKey));
		PASS.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/pass.png"));
	}

	static {
		REJECT = new Action() {
			// Mirrors PASS, but with the reject handler; the reviewer is read only after a login,
			// so a fresh login's saved account is not used here, since this branch does not store
			// it.
			public void run() {
				if (!hasLogin) { //未登陆
					//未登录，执行Aone登录dialog
					new AOneLoginDialog(getDefaultReviewer());
					//is login
					if (AOneLoginDialog.checkUser()) {
						hasLogin = true;
						handleRejectAction(getDefaultReviewer());
						//集中处理，刷新task列表
						handleRefreshAction();
					}
				} else {
					handleRejectAction(getDefaultReviewer());
					//集中处理，刷新task列表
					handleRefreshAction();
				}
			}
		};
		String rejectLabelKey = "TaskViewerAction.label.reject";
		String rejectToolTipKey = "TaskViewerAction.toolTip.reject";
		REJECT.setText(AOneI18n.getString(rejectLabelKey));
		REJECT.setToolTipText(AOneI18n.getString(rejectToolTipKey));
		REJECT.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/reject.png"));
	}

	static {
		NEXT = new Action() {
			public void run() {
				// Moves the page provider forward, then reloads the grid so it shows the new page.
				handleNextPage();
			}
		};
		String nextLabelKey = "ReviewListViewAction.label.next";
		String nextToolTipKey = "ReviewListViewAction.toolTip.next";
		NEXT.setText(AOneI18n.getString(nextLabelKey));
		NEXT.setToolTipText(AOneI18n.getString(nextToolTipKey));
		NEXT.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/next.gif"));
	}

	static {
		PREVIOUS = new Action() {
			public void run() {
				handlePreviousPage();
			}
		};
		String previousLabelKey = "ReviewListViewAction.label.previous";
		String previousToolTipKey = "ReviewListViewAction.toolTip.previous";
		PREVIOUS.setText(AOneI18n.getString(previousLabelKey));
		PREVIOUS.setToolTipText(AOneI18n.getString(previousToolTipKey));
		PREVIOUS.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/previous.gif"));
	}

	static {
		REFRESH = new Action() {
			// Unlike paging, refresh first drops the current sort column, so the reloaded grid is
			// not kept in the old sort order.
			public void run() {
				//清空排序列
				TaskView.getActiveView().clearSortCol();
				//刷新列表
				handleRefreshAction();
			}
		};
		String refreshLabelKey = "TaskViewerAction.label.refresh";
		String refreshToolTipKey = "TaskViewerAction.toolTip.refresh";
		REFRESH.setText(AOneI18n.getString(refreshLabelKey));
		REFRESH.setToolTipText(AOneI18n.getString(refreshToolTipKey));
		REFRESH.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/refresh.gif"));
	}
	
	static {
		WWNOTIFY = new Action() {
			public void run() {
				// A positive return from the send is taken as success. Zero, which includes the
				// case where no task is selected, shows the error dialog.
				if (reSendAoneNotify() > 0) {
					// 发送通知成功
					String messageKey = "TaskViewerAction.label.wwnotify.ok.message";
					DialogManager.openInfoDialog(null, AOneI18n.getString(messageKey));
				} else {
					// 发送通知失败
					String messageKey = "TaskViewerAction.label.wwnotify.error.message";
					DialogManager.openErrorDialog(null, AOneI18n.getString(messageKey));
				}
			}
		};
		String reSendAoneNotifyLabelKey = "TaskViewerAction.label.wwnotify";
		WWNOTIFY.setText(AOneI18n.getString(reSendAoneNotifyLabelKey));
		WWNOTIFY.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/ww.gif"));
	}

	/**
	 * 从PreferenceStore中获取默认的Reviewer
	 */
	private static String getDefaultReviewer() {
		IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
		// Returns whatever the last successful login stored under this key, and is read again at
		// each use.
		return store.getString("ReviewerDefault");
	}
	
	/**
	 * 给AONE对应项目的Reviewer发消息
	 */
	protected static int reSendAoneNotify() {
		//重新发送通知，对应项目
		TaskView view = TaskView.getActiveView();
		ISelection selection = view.getViewer().getSelection();
		// Only the first selected row is used. An empty selection gives null, so nothing is sent
		// and the caller reports failure.
		Task task = (Task) ((IStructuredSelection) selection).getFirstElement();
		if(task == null)
			return 0;
		//发WW通知给项目的Reviewer
		String owners = task.getCodereviewers();
		// Assumes the reviewer list is wrapped in one leading and one trailing character with
		// quoted names. For example, ["ann","bob"] becomes ann,bob after trimming and removing the
		// quotes, which gives the receivers ann and bob.
		owners = owners.substring(1, owners.length()-1).replaceAll("\"", "");
		String[] receivers = owners.split(",");
		StringBuilder msg = new StringBuilder();
		msg.append("您好，您的项目[").append(task.getProjectName())
			.append("]在提交review后，有新变动,需进行再次review,请及时处理.");
		return SendMessage.sendWwMessage(receivers, msg.toString());
	}

	public static void handlePreviousPage() {
		TaskView.getActiveView().getPageProvider().previousPage();
		handleRefreshAction();
	}

	public static void handleNextPage() {
		TaskView.getActiveView().getPageProvider().nextPage();
		handleRefreshAction();
	}

	public static void handlePassAction(String reviewer) {
		String titleKey = "TaskView.dialog.confirm.title";
		String messageKey = "TaskView.dialog.confirm.messagePass";
		boolean result = MessageDialog.openConfirm(ReviewPlugin.getShell(), AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
		if (result) {
			// Only a confirmed dialog changes the status. Cancelling leaves the task untouched,
			// although the caller still refreshes the grid.
			changeTaskStatus(Task.StatusType.HAS_PASS, reviewer);
		}
	}

	public static void handleRejectAction(String reviewer) {
		String titleKey = "TaskView.dialog.confirm.title";
		String messageKey = "TaskView.dialog.confirm.messageReject";
		boolean result = MessageDialog.openConfirm(ReviewPlugin.getShell(), AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
		if (result) {
			changeTaskStatus(Task.StatusType.HAS_REJECT, reviewer);
		}
	}

	private static void changeTaskStatus(Task.StatusType type, String reviewer) {
		TaskView view = TaskView.getActiveView();
		ISelection selection = view.getViewer().getSelection();
		Task task = (Task) ((IStructuredSelection) selection).getFirstElement();
		if(task == null)
			return;
		//check task reviewers
		String reviewers = task.getCodereviewers();
		// Searching with the surrounding quotes makes it a whole-name match: reviewer bob matches
		// "bob" but not "bobby" in the list.
		int index = reviewers.indexOf("\"" + reviewer + "\"");
		if(index == -1){
			String titleKey = "TaskView.dialog.confirm.title";
			String messageKey = "TaskView.dialog.confirm.InvalidReviewer";
			MessageDialog.openConfirm(ReviewPlugin.getShell(), 
					AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
			// A reviewer not listed on the task gets a notice and a reload, and no status change
			// is made.
			handleRefreshAction();
			return;
		}
		//check the task status
		if(!ReviewTaskHandler.getInstance().confirmTaskStatus(task)){
			//status与page status不一致
			String titleKey = "TaskView.dialog.confirm.title";
			String messageKey = "TaskView.dialog.confirm.messageConcurrentError";
			MessageDialog.openConfirm(ReviewPlugin.getShell(), 
					AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
			handleRefreshAction();
			return;
		}
		// The new status is set on the selected task object before the remote call, and the call
		// is passed task.getStatusType().
		task.setStatus(type.getStatus());
		// Update remote
		boolean submitResult = AoneTaskService.submitReviewResult(task.getTaskId(), task.getProjectId(), reviewer, task.getStatusType());
		if (submitResult) {
			//update local task
			boolean result = ReviewTaskHandler.getInstance().updateTaskStatus(task);
			// Here the remote update has already succeeded, yet the same server error notice is
			// shown. The grid is still refreshed.
			if(!result){
				//数据更新失败，更新远程数据成功
				String titleKey = "TaskView.dialog.confirm.title";
				String messageKey = "TaskView.dialog.confirm.ServerError";
				MessageDialog.openConfirm(ReviewPlugin.getShell(), 
						AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
			}
			handleRefreshAction();
		} else {
			//远程更新失败
			String titleKey = "TaskView.dialog.confirm.title";
			// When the remote submission fails, the notice is shown but no refresh happens and
			// local storage is not touched.
			String messageKey = "TaskView.dialog.confirm.ServerError";
			MessageDialog.openConfirm(ReviewPlugin.getShell(), 
					AOneI18n.getString(titleKey), AOneI18n.getString(messageKey));
		}
	}

	public static void handleRefreshAction() {
		TaskView.getActiveView().handleGridRefresh();
	}

}
