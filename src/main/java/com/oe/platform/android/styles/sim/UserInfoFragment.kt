/*
 * Shows and edits the signed-in user's profile: account name, nickname, avatar, password entry and
 * logout. All data comes from the AccountManager singleton. Every server call goes through its
 * refresher with a ResultCallback, whose result is posted back to the UI before the shared
 * progressDialog is dismissed. Changing the avatar is a chain: the gallery picker or the cached
 * avatar feeds a square crop, dispatchActivityResult receives the cropped file, and uploadAvatar
 * shrinks, Base64-encodes and sends it. The single progressDialog is created lazily and reused by
 * logout, avatar upload and nickname edit, each of which makes it non-cancelable while busy.
 */
package com.oe.platform.android.styles.sim

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.account.AccountManager
import app.account.listener.ResultCallback
import app.api.payload.AvatarUpdateInfo
import app.api.payload.NewUserInfo
import app.api.payload.ResponseStatus
import app.api.payload.UserProfile
import app.cloud.session.SessionManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.functions.Consumer
import top.zibin.luban.Luban

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.util.AuthUtils
import com.oe.platform.android.util.FileUtils
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.TintedProgressDialog
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class UserInfoFragment : TitleBarFragment() {
    private var progressDialog: ProgressDialog? = null
    /**
     * Size limit in bytes (100 KiB); uploads larger than this are compressed until they fit.
     */
    private val maxAvatarBytes = 102400
    // request code used when picking an image from the gallery
    private val galleryRequestCode = 20800
    /**
     * Inclusive limit: a 63-character nickname is accepted, and a 64-character one is rejected
     * before any request is sent.
     */
    private val maxNickNameLength = 63
    
    /**
     * Restores cancelability before dismissing, so the reused dialog is not left locked for the
     * next caller; when the dialog was never created, both calls are skipped.
     */
    private fun dismissProgress() {
        Logger.verbose("SimUserInfo", "dismiss dialog!")
        progressDialog?.setCancelable(true)
        progressDialog?.dismiss()
    }
    
    private fun loadAvatar() {
        val requestManager = Glide.with(requireActivity())
        val accountManager = AccountManager.getInstance()
        // The image source is the avatar URI from the account's base info, and the result goes
        // into ivAvatar; after a successful upload this is called again to refresh the picture.
        val request = requestManager.load(accountManager.getUserInfo().baseInfo.avatarUri)
        request.placeholder(R.drawable.default_avatar)
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE)
        request.into(requireView().findViewById<View>(ViewIds.ivAvatar) as ImageView)
    }
    
    private fun confirmLogout() {
        // Returns silently when detached from an activity; without network only a toast is shown
        // and no dialog opens.
        val it = activity ?: return
        if (!PermissionUtil.isNetworkAvailable(it)) {
            UiUtils.showShortToastRes(R.string.check_internet)
            return
        }
        val builder = androidx.appcompat.app.AlertDialog.Builder(it)
        builder.setMessage(R.string.confirm_logout)
        // Only OK starts logout: it shows the non-cancelable progress, checks reachability again
        // and then asks the server to log out.
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            if (progressDialog == null) {
                progressDialog = TintedProgressDialog(context)
            }
            progressDialog!!.setMessage(getString(R.string.logging_out))
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
            SdkUtil.checkNetworkAvailable(object : BooleanCallback {
                override fun onChanged(value: Boolean) {
                    if (value) {
                        val accountManager = AccountManager.getInstance()
                        accountManager.getRefresher().logout(object : ResultCallback() {
                            // The result code is not inspected: whatever the server replies, the
                            // local account and session are cleared, the saved account is removed
                            // and the login screen opens.
                            override fun onLoggedOut(code: Int, responseStatus: ResponseStatus?) {
                                UiUtils.showToastResWithDuration(R.string.logout_success, Toast.LENGTH_SHORT)
                                AccountManager.getInstance().logout()
                                SessionManager.getInstance().onLogout(this@UserInfoFragment.context)
                                this@UserInfoFragment.runOnUiThread(Runnable {
                                    dismissProgress()
                                })
                                this@UserInfoFragment.navigateToFragmentEx(SimLoginFragment::class.java, null, false, true)
                                AuthUtils.clearSavedAccount()
                            }
                        })
                    } else {
                        // When the reachability check fails, the progress is dismissed on the UI
                        // thread and the user stays logged in.
                        this@UserInfoFragment.runOnUiThread(Runnable {
                            dismissProgress()
                        })
                        UiUtils.showShortToastRes(R.string.sync_net_failed)
                    }
                }
            })
        })
        builder.setNegativeButton(android.R.string.cancel, DismissListener)
        builder.show()
    }
    
    /**
     * Shared listener for the cancel button; it only closes the dialog and leaves the session
     * untouched.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
    
    @SuppressLint("CheckResult")
    private fun pickAvatarFromGallery() {
        // No picker is shown without network, since every picked image ends in an upload.
        if (!PermissionUtil.isNetworkAvailable(activity)) {
            return
        }
        app.permission.PermissionRequester(this).requestEach(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(object : Consumer<app.permission.Permission> {
            override fun accept(permission: app.permission.Permission) {
                // When permission.granted is false, the user is told storage access is needed instead of
                // the picker opening.
                if (permission.granted) {
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_GET_CONTENT)
                    intent.setType("image/*")
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    val hostActivity = activity
                    if (hostActivity != null) {
                        // The request is started from the host activity with galleryRequestCode,
                        // which dispatchActivityResult matches to continue into cropping.
                        hostActivity.startActivityForResult(intent, galleryRequestCode)
                    }
                } else {
                    showConfirmDialog(UiUtils.getStringRes(R.string.need_to_read_storage_for_picture))
                }
            }
        })
    }
    
    /**
     * Runs one compression pass: the builder gets the source file and the cache directory path,
     * and the first file of the returned list is taken. Returns null only when the fragment has no
     * context.
     */
    private fun compressImage(file: File): File? {
        val context = context
        if (context != null) {
            val builder = Luban.with(context)
            builder.load(file)
            builder.setTargetDir(context.getCacheDir().getAbsolutePath())
            val list = builder.get()
            return list[0] as File
        }
        return null
    }
    
    // compresses repeatedly until the file fits into maxAvatarBytes
    private fun compressAvatarRecursive(file: File): File? {
        // Worked example: a 300 KB file might give 150 KB after one pass, still over 102400, so a
        // second pass runs and a 90 KB result is returned. A null pass ends the chain with null.
        if (file.length() <= maxAvatarBytes) {
            return file
        }
        val compressImage = compressImage(file)
        if (compressImage == null) {
            return null
        }
        return compressAvatarRecursive(compressImage)
    }
    
    private fun uploadAvatar(uri: Uri) {
        // Reached from the crop result; the progress is shown on the UI thread before the work
        // moves into the background Runnable.
        if (progressDialog == null) {
            progressDialog = TintedProgressDialog(context)
        }
        progressDialog!!.setMessage(getString(R.string.saving_settings))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
        // Everything inside this Runnable runs through runBackgroundTask; UI changes inside it
        // go through postIfAlive.
        runBackgroundTask(Runnable {
            val avatarUpdateInfo = AvatarUpdateInfo()
            val accountManager = AccountManager.getInstance()
            var file: File? = FileUtils.uriToFile(context, uri)
            // Only files over the limit are compressed; a file already within 102400 bytes is sent
            // unchanged.
            if (file!!.length() > maxAvatarBytes) {
                try {
                    file = compressAvatarRecursive(file)
                } catch (e: Exception) {
                    UiUtils.showShortToastRes(R.string.operate_failed)
                    postIfAlive(Runnable {
                        dismissProgress()
                    })
                    return@Runnable
                }
            }
            // A null file, for example when compression ran without a context, ends the task with
            // only the progress dismissed.
            if (file == null) {
                postIfAlive(Runnable {
                    dismissProgress()
                })
                return@Runnable
            }
            val fileInputStream = FileInputStream(file)
            fileInputStream.use {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val options = BitmapFactory.Options()
            // Decoding with inJustDecodeBounds reads only the image header, which is enough to
            // fill outMimeType without allocating the bitmap.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            val mimeType = options.outMimeType
            // The file is copied into memory in 8 KB chunks; read returning -1 marks the end and
            // triggers encoding and upload.
            val buffer = ByteArray(8192)
            while (true) {
                val read = fileInputStream.read(buffer)
                if (read == -1) {
                    // Flag 2 is Base64.NO_WRAP, so the encoded string contains no line breaks.
                    val encodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2)
                    avatarUpdateInfo.data = encodeToString
                    avatarUpdateInfo.mimeType = mimeType
                    avatarUpdateInfo.userId = accountManager.getUserId()
                    accountManager.getRefresher().uploadAvatar(avatarUpdateInfo, object : ResultCallback() {
                        override fun onAvatarUploaded(responseErrorCode: Int, serverSequenceId: String?, responseStatus: ResponseStatus?) {
                            this@UserInfoFragment.postIfAlive(Runnable {
                                // Success reloads the avatar from the account info, and a failure
                                // shows the error name and numeric code; the progress is dismissed
                                // either way.
                                if (responseErrorCode == ErrorCodes.CommonCodes.ok) {
                                    UiUtils.showShortToastRes(R.string.operate_success)
                                    loadAvatar()
                                } else {
                                    UiUtils.showShortToast(ErrorCodeNames.getMessage(responseErrorCode) + ": " + responseErrorCode)
                                }
                                dismissProgress()
                            })
                        }
                    })
                    return@Runnable
                }
                byteArrayOutputStream.write(buffer, 0, read)
            }
            }
        })
    }
    
    private fun editNickName(accountManager: AccountManager) {
        // The accountManager argument sends the update; the current nickname is read from the
        // singleton only to prefill the dialog.
        val context = activity ?: return
        if (!PermissionUtil.isNetworkAvailable(context)) {
            return
        }
        val editTextDialog = EditTextDialog(context)
        val stringRes = UiUtils.getStringRes(R.string.edit_nick_name)
        editTextDialog.setTitle(stringRes)
        val nickName = AccountManager.getInstance().getUserInfo().baseInfo.nickName
        editTextDialog.setButtonText(nickName, 2)
        // Only direction 1 saves. Empty or too-long input shows a toast and returns before
        // dismiss, so the dialog stays open for correction; any other direction just closes it.
        editTextDialog.setButtonListener(DialogInterface.OnClickListener { dialog, direction: Int ->
            if (direction == 1) {
                val textStr = editTextDialog.getButtonText(2)
                if (TextUtils.isEmpty(textStr)) {
                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                    return@OnClickListener
                }
                if (textStr.length > maxNickNameLength) {
                    UiUtils.showShortToastRes(R.string.nick_name_too_long)
                    return@OnClickListener
                }
                // The update carries only baseInfo with the new nickname; extendInfo and loginInfo
                // are left null.
                val newUserInfo = UserProfile()
                newUserInfo.extendInfo = null
                newUserInfo.loginInfo = null
                val baseInfo = NewUserInfo.BaseInfo()
                baseInfo.nickName = textStr
                newUserInfo.baseInfo = baseInfo
                if (progressDialog == null) {
                    progressDialog = TintedProgressDialog(context)
                }
                progressDialog!!.setMessage(UiUtils.getStringRes(R.string.saving_settings))
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
                accountManager.getRefresher().updateUserInfo(accountManager.getUserId(), newUserInfo, object : ResultCallback() {
                    override fun onUserInfoUpdated(code: Int, updatedUserInfo: NewUserInfo?, responseStatus: ResponseStatus?) {
                        this@UserInfoFragment.postIfAlive(Runnable {
                            if (code == ErrorCodes.CommonCodes.ok) {
                                UiUtils.showShortToastRes(R.string.operate_success)
                                // On success the label shows the text that was sent rather than
                                // the returned updatedUserInfo.
                                val textView = this@UserInfoFragment.requireView().findViewById<TextView>(ViewIds.tvNickName)!!
                                textView.setText(textStr)
                            } else {
                                UiUtils.showShortToastRes(R.string.operate_failed)
                            }
                            dismissProgress()
                        })
                    }
                })
            }
            dialog.dismiss()
        })
        editTextDialog.showDialog()
    }
    
    override fun showsBluetoothTip(): Boolean {
        return false
    }
    
    /**
     * The title bar is the llTitle view inside the content layout, looked up from the already
     * created view.
     */
    override fun createTitleBar(): LinearLayout {
        return requireView().findViewById<View>(ViewIds.llTitle) as LinearLayout
    }
    
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_user_info, container, false) as LinearLayout
    }
    
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        
        val ivBack = requireView().findViewById<TintImageView>(ViewIds.ivBack)!!
        ivBack.setOnClickListener {
            popBackStackSafely()
        }
        val accountManager = AccountManager.getInstance()
        
        val llNickName = requireView().findViewById<LinearLayout>(ViewIds.llNickName)!!
        llNickName.setOnClickListener {
            editNickName(accountManager)
        }
        
        val tvAccount = requireView().findViewById<TextView>(ViewIds.tvAccount)!!
        tvAccount.setText(accountManager.displayName)
        
        val nickName = accountManager.getUserInfo().baseInfo.nickName
        val tvNickName = requireView().findViewById<TextView>(ViewIds.tvNickName)!!
        // A null or empty nickname shows the "none" string instead of a blank label.
        tvNickName.setText(if (TextUtils.isEmpty(nickName)) UiUtils.getStringRes(R.string.none) else nickName)
        
        loadAvatar()
        
        val llPwd = requireView().findViewById<LinearLayout>(ViewIds.llPwd)!!
        llPwd.setOnClickListener {
            val bundle = Bundle()
            // The password screen opens with the change-password mode passed as its "mode"
            // argument.
            bundle.putInt("mode", PasswordFragment.companion.changeMode)
            openFragmentWith(PasswordFragment::class.java, bundle)
        }
        
        val tvLogout = requireView().findViewById<TextView>(ViewIds.tvLogout)!!
        tvLogout.setOnClickListener {
            confirmLogout()
        }
        
        val llAvatar = requireView().findViewById<LinearLayout>(ViewIds.llAvatar)!!
        llAvatar.setOnClickListener {
            pickAvatarFromGallery()
        }
        
        val ivAvatar = requireView().findViewById<View>(ViewIds.ivAvatar) as ImageView
        // With a cached copy of the current avatar, the user goes straight to cropping it; without
        // one, the gallery picker opens instead.
        ivAvatar.setOnClickListener {
            val cachedImageFile = UiUtils.getCachedImageFile(AccountManager.getInstance().getUserInfo().baseInfo.avatarUri)
            if (cachedImageFile == null) {
                pickAvatarFromGallery()
                return@setOnClickListener
            }
            val hostActivity: Activity = activity ?: return@setOnClickListener
            // Each crop writes to a new timestamped file in the cache directory, so earlier
            // results are not overwritten.
            val cropDestinationFile = File(hostActivity.cacheDir, "tempAvatar" + System.currentTimeMillis() + ".jpg")
            UCrop.of(Uri.fromFile(cachedImageFile), Uri.fromFile(cropDestinationFile))
                    .withAspectRatio(1.0f, 1.0f)
                    .withMaxResultSize(512, 512)
                    .start(hostActivity)
        }
    }
    
    /**
     * Two steps of the avatar flow land here: the gallery result is forwarded into a square crop
     * capped at 512×512, and the crop result is uploaded. Both request codes return true even when
     * cancelled, so they never reach the base class; other codes do.
     */
    override fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == galleryRequestCode) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val uri = data.getData()
                if (uri != null && resultCode == Activity.RESULT_OK) {
                    val hostActivity: Activity? = activity
                    if (hostActivity != null) {
                        val destinationUri = Uri.fromFile(File(hostActivity.cacheDir, "tempAvatar" + System.currentTimeMillis() + ".jpg"))
                        UCrop.of(uri, destinationUri)
                                .withAspectRatio(1.0f, 1.0f)
                                .withMaxResultSize(512, 512)
                                .start(hostActivity)
                    }
                }
            }
            return true
        }
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val resultUri = UCrop.getOutput(data)
                // A missing output URI shows the failure toast without starting an upload.
                if (resultUri == null) {
                    UiUtils.showShortToastRes(R.string.operate_failed)
                    return true
                }
                uploadAvatar(resultUri)
            }
            return true
        }
        return super.dispatchActivityResult(requestCode, resultCode, data)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
