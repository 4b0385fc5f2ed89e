/*
 * Shows overlay windows drawn over other apps: a floating button that can be dragged, and two
 * centred dialogs, one confirming a navigation start or end and one reporting an error. onCreate
 * builds all three views once and wires their fixed click handlers. onStartCommand reads the "for"
 * extra and attaches the matching view to the window manager, first setting up the shared confirm
 * view for start or end mode. Tapping the floating button, meaning a touch released without
 * counting as a drag, opens the confirm view in end mode. Confirm actions stop this service and
 * pass a method-name string to Service_AppListener, and onDestroy detaches any views still
 * attached.
 */
package com.peldador.automation.Service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.peldador.automation.MainPage.Activity_Main
import com.peldador.automation.R

/**
 * A started-only service: onBind returns null, so clients cannot bind to it. The views and layout
 * params are created in onCreate and must exist before onStartCommand or the touch listener uses
 * them.
 */
class Service_FloatingView : Service() {

    /**
     * Set in onCreate, and every add, update and remove of the overlays goes through it. Add and
     * remove calls sit in try blocks because adding a view that is already attached, or removing
     * one that is not, throws.
     */
    lateinit var windowManager: WindowManager

    /**
     * Inflated once and reused for the life of the service. Only the button is moved by
     * touchListener, while the two dialogs share centerLayoutParams.
     */
    lateinit var floatingBtn: View
    lateinit var floatingConfirmView: View
    lateinit var floatingErrorView: View

    /**
     * Positions the floating button, and its x and y are rewritten on every move event. It is kept
     * apart from centerLayoutParams so dragging the button does not shift the dialogs.
     */
    lateinit var layoutParams: WindowManager.LayoutParams
    lateinit var centerLayoutParams: WindowManager.LayoutParams

    /**
     * Drag anchor captured on ACTION_DOWN: the finger's raw screen position and the button's
     * window offset at that moment. Each move then places the button relative to where the gesture
     * began, rather than adding up steps event by event.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var viewStartX = 0
    private var viewStartY = 0
    /**
     * Read on ACTION_UP to decide whether the gesture was a tap. It is recomputed on every move
     * event, so only the last move's distance from the start counts.
     */
    private var isDragging = false

    /**
     * The views are inflated with a null parent because they are attached to the window manager,
     * not to a layout; the lint suppression covers that.
     */
    @SuppressLint("InflateParams")
    override fun onCreate() {
        super.onCreate()
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE before
        // it. FLAG_NOT_FOCUSABLE keeps key input, including Back, going to the app underneath, and
        // TRANSLUCENT lets the transparent areas of the layouts show through.
        layoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        }
        // Same window type and flags as the button, but a separate object, given centre gravity
        // below.
        centerLayoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        }
        // Only horizontal gravity is set, so x is measured from the start edge of the screen.
        layoutParams.gravity = Gravity.START

        layoutParams.windowAnimations = android.R.style.Animation_Toast

        centerLayoutParams.gravity = Gravity.CENTER

        centerLayoutParams.windowAnimations = android.R.style.Animation_Toast

        // Glide loads each drawable into its ImageView asynchronously. The touch listener handles
        // every event itself, so the button needs no click listener.
        floatingBtn = inflater.inflate(R.layout.item_floating_btn, null)
        Glide.with(this)
            .load(R.drawable.cool_512px_freepik)
            .into(floatingBtn.findViewById<ImageView>(R.id.floatingBtnImg))
        floatingBtn.setOnTouchListener(touchListener)

        floatingConfirmView = inflater.inflate(R.layout.item_floating_yes_or_no_dialog, null)
        Glide.with(this)
            .load(R.drawable.cancel_512px_roundicons)
            .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingCancelImg))
        // Cancel on the confirm view detaches only that dialog; the service and the floating
        // button stay.
        floatingConfirmView.findViewById<ImageView>(R.id.floatingCancelImg)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        windowManager.removeView(floatingConfirmView)
                    } catch (e: Exception) {
                    }
                }
            })

        floatingErrorView = inflater.inflate(R.layout.item_floating_error_dialog, null)
        Glide.with(this)
            .load(R.drawable.play_512px_roundicons)
            .into(floatingErrorView.findViewById<ImageView>(R.id.floatingOpenAppImg))
        // Opening the app stops the service first, which leads to onDestroy removing every
        // overlay. FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start
        // the activity into.
        floatingErrorView.findViewById<ImageView>(R.id.floatingOpenAppImg)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    stopSelf()
                    startActivity(
                        Intent(
                            this@Service_FloatingView,
                            Activity_Main::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            })
        Glide.with(this)
            .load(R.drawable.cancel_512px_roundicons)
            .into(floatingErrorView.findViewById<ImageView>(R.id.floatingErrorCancelImg))
        // Cancel on the error view ends the whole service, so onDestroy also removes the floating
        // button.
        floatingErrorView.findViewById<ImageView>(R.id.floatingErrorCancelImg)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    stopSelf()
                }
            })
        Glide.with(this)
            .load(R.drawable.question_512px_roundicons)
            .into(floatingErrorView.findViewById<ImageView>(R.id.floatingInquireImg))
        // The inquiry link is an ACTION_VIEW on a URI taken from string resources. If no installed
        // app handles it, startActivity throws and a short toast asks the user to install one. The
        // service stops in either case.
        floatingErrorView.findViewById<ImageView>(R.id.floatingInquireImg)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent =
                        Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.inquire_uri)))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@Service_FloatingView,
                            "카카오톡을 설치해주세요",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    stopSelf()
                }
            })
    }

    /**
     * Dispatches on the "for" extra. A null intent, or the values "debugging" or anything unknown,
     * falls to an empty branch and shows nothing. Each case wraps addView in try, so repeating a
     * command for a view that is already attached adds nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("for")) {
            "debugging" -> {}
            "floatingBtn" -> {
                try {
                    windowManager.addView(floatingBtn, layoutParams)
                } catch (e: Exception) {
                }
            }

            "floatingConfirmEnd" -> {
                // End mode: the confirm image sends "endNavi()", the off image and its label are
                // shown, and a tap anywhere else on the dialog stops the service. The shared view
                // is set up in place before addView, so a command that arrives while the dialog is
                // showing still changes it, and the failing addView is ignored.
                try {
                    Glide.with(this)
                        .load(R.drawable.confirm_512px_roundicnos)
                        .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg))
                    floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // stopSelf ends this service and with it the overlays. The
                                // startService call that follows hands the method name to
                                // Service_AppListener under the "method" extra, with "for" set to
                                // "method".
                                try {
                                    stopSelf()
                                } catch (e: Exception) {
                                }
                                val intent =
                                    Intent(
                                        applicationContext,
                                        Service_AppListener::class.java
                                    ).putExtra(
                                        "for",
                                        "method"
                                    ).putExtra(
                                        "method",
                                        "endNavi()"
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startService(intent)
                            }
                        })
                    floatingConfirmView.findViewById<TextView>(R.id.floatingConfirmImgDescription)
                        .setText("네비종료")
                    floatingConfirmView.findViewById<ImageView>(R.id.floatingOffImg).visibility =
                        View.VISIBLE
                    Glide.with(this)
                        .load(R.drawable.cool_512px_freepik)
                        .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingOffImg))
                    floatingConfirmView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            try {
                                stopSelf()
                            } catch (e: Exception) {
                            }
                        }
                    })
                    floatingConfirmView.findViewById<TextView>(R.id.floatingOffImgDescription).visibility =
                        View.VISIBLE
                    windowManager.addView(
                        floatingConfirmView,
                        centerLayoutParams
                    )
                } catch (e: Exception) {
                }
            }

            "floatingConfirmStart" -> {
                // Start mode: the confirm image sends "startHelper()" instead, and the off image
                // and its label are hidden because they belong to end mode.
                try {
                    Glide.with(this)
                        .load(R.drawable.play_512px_roundicons)
                        .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg))
                    floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                try {
                                    stopSelf()
                                } catch (e: Exception) {
                                }
                                val intent =
                                    Intent(
                                        applicationContext,
                                        Service_AppListener::class.java
                                    ).putExtra(
                                        "for",
                                        "method"
                                    ).putExtra(
                                        "method",
                                        "startHelper()"
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startService(intent)
                            }
                        })
                    floatingConfirmView.findViewById<TextView>(R.id.floatingConfirmImgDescription)
                        .setText("네비실행")
                    floatingConfirmView.findViewById<ImageView>(R.id.floatingOffImg).visibility =
                        View.GONE
                    floatingConfirmView.findViewById<TextView>(R.id.floatingOffImgDescription).visibility =
                        View.GONE
                    // The background tap that ends the service belongs to end mode only.
                    floatingConfirmView.setOnClickListener(null)
                    windowManager.addView(
                        floatingConfirmView,
                        centerLayoutParams
                    )
                } catch (e: Exception) {
                }
            }

            "floatingErrorView" -> {
                // The message text is set before addView, so it changes even when the dialog is
                // already attached. A missing "msg" extra passes null, which leaves the field
                // empty.
                floatingErrorView.findViewById<TextView>(R.id.floatingErrorMsg).setText(
                    intent?.getStringExtra(
                        "msg"
                    )
                )
                try {
                    windowManager.addView(
                        floatingErrorView,
                        centerLayoutParams
                    )
                } catch (e: Exception) {
                }
            }

            else -> {}
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart can
        // deliver a null intent, which lands in the empty else branch.
        return START_STICKY
    }


    /**
     * Removes all three views in turn. Each removal is wrapped because removeView throws for a
     * view that was never attached or was already closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            windowManager.removeView(floatingBtn)
        } catch (e: Exception) {
        }
        try {
            windowManager.removeView(floatingConfirmView)
        } catch (e: Exception) {
        }
        try {
            windowManager.removeView(floatingErrorView)
        } catch (e: Exception) {
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Handles both dragging and tapping of the floating button. Returning true for every action
     * keeps the whole gesture coming here.
     */
    val touchListener = object : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            //터치 시 이벤트
            when (event.action) {
                // 손가락 누름
                MotionEvent.ACTION_DOWN -> {
                    // A new press clears the drag state of the previous gesture and captures the
                    // anchor.
                    isDragging = false
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                    viewStartX = layoutParams.x
                    viewStartY = layoutParams.y
                    return true
                }
                // 손가락 뗌
                MotionEvent.ACTION_UP -> {
                    // A release counts as a tap when no move happened or the last move stayed
                    // inside the dead zone. The tap opens the confirm view in end mode, set up the
                    // same way as the "floatingConfirmEnd" command.
                    if (!isDragging) {
                        try {
                            Glide.with(this@Service_FloatingView)
                                .load(R.drawable.confirm_512px_roundicnos)
                                .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg))
                            floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        try {
                                            stopSelf()
                                        } catch (e: Exception) {
                                        }
                                        val intent =
                                            Intent(
                                                applicationContext,
                                                Service_AppListener::class.java
                                            ).putExtra(
                                                "for",
                                                "method"
                                            ).putExtra(
                                                "method",
                                                "endNavi()"
                                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startService(intent)
                                    }
                                })
                            floatingConfirmView.findViewById<TextView>(R.id.floatingConfirmImgDescription)
                                .setText("네비종료")
                            floatingConfirmView.findViewById<ImageView>(R.id.floatingOffImg).visibility =
                                View.VISIBLE
                            Glide.with(this@Service_FloatingView)
                                .load(R.drawable.cool_512px_freepik)
                                .into(floatingConfirmView.findViewById<ImageView>(R.id.floatingOffImg))
                            floatingConfirmView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    try {
                                        stopSelf()
                                    } catch (e: Exception) {
                                    }
                                }
                            })
                            floatingConfirmView.findViewById<TextView>(R.id.floatingOffImgDescription).visibility =
                                View.VISIBLE
                            windowManager.addView(
                                floatingConfirmView,
                                centerLayoutParams
                            )
                        } catch (e: Exception) {
                        }
                    }
                    return true
                }
                // 드래그
                MotionEvent.ACTION_MOVE -> {
                    // Delta is start minus current, so subtracting it moves the button with the
                    // finger: a press at raw x 100 dragged to 130 gives deltaX -30 and x =
                    // viewStartX + 30. A move less than 10 pixels from the start on both axes
                    // clears isDragging, though the button still follows the finger.
                    isDragging = true
                    val deltaX = touchStartX - event.rawX
                    val deltaY = touchStartY - event.rawY
                    if (deltaX > -10 && deltaX < 10) {
                        if (deltaY > -10 && deltaY < 10) {
                            isDragging = false
                        }
                    }
                    layoutParams.x = (viewStartX - deltaX).toInt()
                    layoutParams.y = (viewStartY - deltaY).toInt()
                    // Touch events only reach this listener while the button is attached, so the
                    // view is in the window manager when its layout is updated here.
                    windowManager.updateViewLayout(floatingBtn, layoutParams)
                    return true
                }

                else -> {
                    // Other actions, such as cancel, are consumed without changing state; the next
                    // ACTION_DOWN resets isDragging and the anchor.
                    return true
                }
            }
        }

    }

}
