/*
 * Shows comic pages in a WebView by copying each page's first image out of the book resource into
 * fixed files in an app-private comicbook directory and then loading an HTML file from that
 * directory. showPage takes a page index and a mode (1 for a two-page spread, any other value for
 * one page), writes the images for that page or spread, and reloads. onTouch turns taps in screen
 * zones and horizontal swipes into a target page index and passes it to the owning xmlBookMain
 * activity's showPage; other taps toggle the activity menu. Both methods share currentPage,
 * pageMode and the zoom fields: the first touch records the starting scale, and showPage blanks
 * the view first when the current scale is above it. setBookData has to be called before a page is
 * shown or touched.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.store.AppUtils;

public class ComicViewer extends WebView implements View.OnTouchListener {
	int touchDownX, touchDownY; //가장 최근 터치 시작 좌표
	/**
	 * Owning activity; every constructor casts the context to xmlBookMain, so creating this view
	 * from any other context throws ClassCastException.
	 */
	xmlBookMain activity;
	/**
	 * Book being shown. showPage reads it without a null check, so it throws if setBookData has
	 * not been called; in onTouch the same failure is swallowed by the catch.
	 */
	BookContent bookData = null;
	/**
	 * Index into bookData.pages. In two-page mode showPage rounds it down to an even index, and
	 * onTouch overwrites it with the navigation target before calling the activity.
	 */
	int currentPage = 0;
	/**
	 * 1 selects the two-page layout with comictwo.html and steps of two pages; every other value
	 * selects one page with comic.html.
	 */
	int pageMode;
	float initialScale; // 최초 이미지가 위치한 scale
	float currentScale; // 현재 scale
	boolean multiTouch; //멀티 터치가 감지되면 페이지 이동을 막음
	boolean scaleUnset = true; //아직 initialScale이 set되지 않은 상태

	/**
	 * Only this constructor creates the image directory and applies the WebView settings; the
	 * other two constructors just set the activity and register the touch listener.
	 */
	public ComicViewer(Context context) {
		this(context, null);

        activity = (xmlBookMain)context;
		multiTouch = false;

		//만화책 사진이 임시 저장될 디렉토리 생성
        createComicDirectory(context);

        WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(false);
		// Images are rewritten under the same file names on every page turn, so caching is turned
		// off here and showPage also clears the cache; otherwise a cached earlier image could be
		// shown.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        setBackgroundColor(Color.TRANSPARENT);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        settings.setDisplayZoomControls(false);
    }

    public ComicViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        activity = (xmlBookMain)context;
    }

    public ComicViewer(Context context, AttributeSet attrs, int defStyle) {
        // setOnTouchListener here means onTouch is registered whichever constructor is used.
        super(context, attrs, defStyle);
        activity = (xmlBookMain)context;
        setOnTouchListener(this);
    }

    /**
     * Joins a name onto the comic directory; before createComicDirectory runs the directory is the
     * empty string, so the result is "/" followed by the name.
     */
    private String resolvePath(String fileName) {
        return comicDirectory + "/" + fileName;
    }

    /**
     * Builds the path files dir + "/comicbook". mkdirs returns false both when the directory
     * already exists and when it cannot be made, and both cases are logged as Exist.
     */
    private void createComicDirectory(Context context) {
        comicDirectory = context.getFilesDir().getAbsolutePath() + "/comicbook";
        boolean success = (new File(comicDirectory)).mkdirs();
        AppUtils.logDebug("DD", "make default comic directory ( " + (success ? "Make" : "Exist") + " )");
    }

    /**
     * The object is stored by reference, so later changes to its pages or paragraphs affect the
     * next showPage.
     */
    public void setBookData(BookContent data) {
        bookData = data;
    }

	public void showPage(int pageNo, int mode) {
		if (multiTouch) { //멀티 터치 감지 상태를 해제
            multiTouch = false;
		}

        //사진을 확대한채로 페이지를 이동하면 새로운 페이지의 첫 사진이 확대된채로 보이는 버그 때문에 확대된채로라면 빈 페이지를 먼저 테스트 해야함
        //페이지 전환시 기존 페이지의 줌 값이 영향을 미침
        if (currentScale > initialScale) {
            // Below API level 18 clearView blanks the view; newer levels load about:blank instead.
            if (Build.VERSION.SDK_INT < 18) {
                clearView();
            }
            else{
                loadUrl("about:blank");
            }
        }

		// Page and mode are stored before the startOffset check, so a page that is skipped still
		// becomes the current page for touch navigation.
		currentPage = pageNo;
		pageMode = mode;
		
		// Pages whose startOffset is -1 are not rendered: the method returns before anything is
		// stopped, written or loaded, so apart from the blanking above the previous content stays.
		if (bookData.pages.get(pageNo).startOffset == -1) {
			return;
		}
		
		String htmlName = "comic.html";
        String singlePageName = "onepage";

		// A spread always begins on an even index: asking for page 5 shows pages 4 and 5.
		if (pageMode == 1) {
			if (currentPage % 2 == 1) {
				currentPage -= 1;
			}

            htmlName = "comictwo.html";
		}

		int endPage = currentPage;

		// On the last spread endPage can equal pages.size(): with 7 pages and currentPage 6,
		// endPage is 7, and the loop skips indexes past the end.
		if (pageMode == 1 && endPage < bookData.pages.size()) {
			endPage += 1;
		}

		//새로운 페이지를 보여야 하니 기존 로딩은 멈춤
		stopLoading();
		clearCache(true);

		//비어있는 페이지 이미지를 Disk에 채우는 코드 ///////////////////////////////////////////////////////////////////////////////
		if (currentPage >= bookData.pages.size() - 2 && pageMode == 1) {
			AssetManager am = this.getResources().getAssets();
			Bitmap defaultImage = null;

			try {
				defaultImage = BitmapFactory.decodeStream(am.open("img_default.jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (bookData.pages.size() % 2 != 0) {
				String blankPageFile = "";

                if (bookData.twoPage) {
                    blankPageFile = resolvePath("onepage");
                } else {
                    blankPageFile = resolvePath("twopage");
                }
				AppUtils.deleteFile(blankPageFile);

				// If the asset could not be decoded, defaultImage is null and compress throws; the
				// catch only closes the stream.
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(blankPageFile);
					defaultImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e) {
					if (fos != null) {
						try { fos.close(); } catch (IOException ignored) {}
					}
				}
			}
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		for (int i = currentPage; i <= endPage; i++) {
			if ( bookData.pages.size() <= i) {
				continue;
			}

			Range page = bookData.pages.get(i);

			// startOffset and lineStart serve here as the first and last paragraph indexes of the
			// page, both inclusive.
			for (int paraNo = page.startOffset; paraNo <= page.lineStart; paraNo++) {
				ContentBlock para = bookData.paragraphs.get(paraNo);

				if (para.isImage()) {
					// The path is looked up ignoring case, and -1 means the book has no matching
					// entry.
					int resourceIndex = bookData.book.findEntryIgnoreCase(para.imagePath);

					if (resourceIndex == -1) {
						continue;
					}
					
					String fileName = "";

					// The two halves of a spread go to the files onepage and twopage, and twoPage
					// swaps them: with twoPage set, currentPage goes to twopage and the next page
					// to onepage; without it, the reverse.
					if (pageMode == 1) {
                        if (bookData.twoPage) {
                            fileName = resolvePath((i != currentPage) ? "onepage" : "twopage");
                        } else {
                            fileName = resolvePath((i == currentPage) ? "onepage" : "twopage");
                        }
					}
					else {
						fileName = resolvePath(singlePageName);
					}
					
					File file = new File(fileName);
                    FileOutputStream imgWriter = null;
                    try {
                        imgWriter = new FileOutputStream(file);
                        // Only getSize bytes are written from the buffer returned by getData, as
                        // raw resource bytes with no re-encoding.
                        imgWriter.write(bookData.book.getData(resourceIndex),0,bookData.book.getSize(resourceIndex));
                        imgWriter.close();
                    } catch (Exception e) {
                        if (imgWriter != null) {
                            try { imgWriter.close(); } catch (IOException ignored) {}
                        }
                        AppUtils.deleteFile(fileName);
                        AppUtils.logDebug("DD", "comic page image write failed: " + e);
                    }

					// In single-page mode the HTML is loaded as soon as the image is written. If
					// the page has no usable image nothing is loaded and the previous content
					// stays.
					if (pageMode != 1) {
						loadUrl("file:///" + resolvePath(htmlName));
                        setVisibility(View.VISIBLE);
					}

					break;
				}
			}
		}

		// Two-page mode loads once, after both slots are written, even when neither page had an
		// image.
		if (pageMode == 1) {
			loadUrl("file:///" + resolvePath(htmlName));
            setVisibility(View.VISIBLE);
		}
	}

    /**
     * The WebView's own handler runs first so zooming and panning keep working. The gesture is
     * then classified on ACTION_UP as a tap (page turn by screen zone, or menu) or a horizontal
     * swipe.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouchEvent(event);

        if (scaleUnset) {
            // Only the first touch after construction sets the baseline scale used to tell whether
            // the page is zoomed in.
            initialScale = this.getScale();
            scaleUnset = false;
        }

        currentScale = this.getScale();

        try {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int)event.getX();
                    touchDownY = (int)event.getY();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger marks the gesture as multitouch; the flag is cleared by the
                    // swipe check below or by the next showPage.
                    multiTouch = true;
                    break;

                case MotionEvent.ACTION_UP:
                    int x = (int)event.getX();
                    int y = (int)event.getY();

                    //만화책에서는 tap or 첫페이지 넘길때 특정 방향으로 이동하는 기능이 있는데, 너무 정밀하게 이동해야만 하므로 클릭할땐 움직임을 허용함
                    if (x < touchDownX + 30 && x > touchDownX - 30 && y < touchDownY + 30 && y > touchDownY - 30) {
                        // A release less than 30 pixels from the press on both axes counts as a
                        // tap: from (100,100), a release at (129,71) is a tap and one at (130,100)
                        // is not. In two-page mode the left two thirds is one zone, x < 720 for a
                        // width of 1080.
                        if (pageMode == 1) {
                            if (x < (Dimens.screenWidth / 3) * 2) { //화면의 왼쪽3분의2
                                int targetPage = currentPage;
                                boolean isFirstPage = false;

                                //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                                if (bookData.twoPage) {
                                    //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                    if (targetPage >= bookData.pages.size() - 2) {
                                        // On or past the last spread the page stays where it is
                                        // and isFirstPage is passed as true; with 8 pages,
                                        // currentPage 6 stays 6.
                                        isFirstPage = true;
                                    } else {
                                        // Otherwise the step moves one spread forward, for example
                                        // from 4 to 6.
                                        targetPage += 2;
                                    }

                                    // With an odd count the last spread starts at size-1, so with
                                    // 7 pages a target above 5 becomes 6. With an even count it
                                    // becomes size-2.
                                    if (targetPage > bookData.pages.size() - 2) {
                                        if (bookData.pages.size() % 2 == 0) { //두페이지 보기일때 페이지가 2의 배수가 아닐때 제일 마지막 페이지를 보여주기 위해,
                                            targetPage = bookData.pages.size() - 2;
                                        } else {
                                            targetPage = bookData.pages.size() - 1;
                                        }
                                    }
                                }

                                else {
                                    // Moving back from page 0 is refused with a start-of-book
                                    // toast, and the touch is consumed.
                                    if (targetPage == 0) { //이전페이지 날라가니깐
                                        Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                        return true;
                                    } else if (targetPage > 0) {
                                        targetPage -= 2;
                                    }

                                    // Stepping back two from page 1 gives -1, which is raised to
                                    // 0.
                                    if (targetPage < 0) {
                                        targetPage += 1;
                                    }
                                }

                                // currentPage is updated here as well as by the activity's call.
                                // isFirstPage is true only when a forward step found no further
                                // spread.
                                currentPage = targetPage;
                                activity.showPage(targetPage, isFirstPage);
                                return true;
                            }
                            else if (x > (Dimens.screenWidth * 2 / 3) * 2) {
                                // The opposite zone runs the same steps with the directions
                                // swapped, so whether a zone moves forward or back depends on
                                // twoPage.
                                int targetPage = currentPage;
                                boolean isFirstPage = false;

                                //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                                if (bookData.twoPage) {
                                    if (targetPage == 0) { //이전페이지 날라가니깐
                                        Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                        return true;
                                    } else if (targetPage > 0) {
                                        targetPage -= 2;
                                    }

                                    if (targetPage < 0) {
                                        targetPage += 1;
                                    }
                                }

                                else {
                                    //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                    if (targetPage >= bookData.pages.size() - 2) {
                                        isFirstPage = true;
                                    } else {
                                        targetPage += 2;
                                    }

                                    if (targetPage > bookData.pages.size() - 2) {
                                        if (bookData.pages.size() % 2 == 0) { //두페이지 보기일때 페이지가 2의 배수가 아닐때 제일 마지막 페이지를 보여주기 위해,
                                            targetPage = bookData.pages.size() - 2;
                                        } else {
                                            targetPage = bookData.pages.size() - 1;
                                        }
                                    }
                                }

                                currentPage = targetPage;
                                activity.showPage(targetPage, isFirstPage);
                                return true;
                            }
                        }

                        else {

                            // Single-page mode uses the outer thirds, x < 360 and x > 720 for a
                            // width of 1080, and steps one page at a time. A forward step at
                            // size-1 keeps the page and sets isFirstPage.
                            if (x < Dimens.screenWidth / 3) { //화면의 왼쪽3분의1
                                int targetPage = currentPage;
                                boolean isFirstPage = false;

                                //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                                if (bookData.twoPage) {
                                    //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                    if (targetPage >= bookData.pages.size() - 1) {
                                        isFirstPage = true;
                                    } else {
                                        targetPage += 1;
                                    }
                                }
                                else {
                                    if (targetPage == 0) { //이전페이지 날라가니깐
                                        Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                        return true;
                                    } else if (targetPage > 0) {
                                        targetPage -= 1;
                                    }
                                }

                                currentPage = targetPage;
                                activity.showPage(targetPage, isFirstPage);
                                return true;
                            }
                            else if (x > (Dimens.screenWidth * 2 / 3)) { //화면의 오른쪽3분의1
                                int targetPage = currentPage;
                                boolean isFirstPage = false;

                                //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                                if (bookData.twoPage) {
                                    if (targetPage == 0) { //이전페이지 날라가니깐
                                        Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                        return true;
                                    } else if (targetPage > 0) {
                                        targetPage -= 1;
                                    }
                                }

                                else {
                                    //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                    if (targetPage >= bookData.pages.size() - 1) {
                                        isFirstPage = true;
                                    } else {
                                        targetPage += 1;
                                    }
                                }

                                currentPage = targetPage;
                                activity.showPage(targetPage, isFirstPage);
                                return true;
                            }
                        }

                        // A tap outside the page-turn zones toggles the activity menu and leaves
                        // the event unconsumed.
                        activity.toggleMenu();
                        return false;
                    }

                    if (currentScale > initialScale) { //이미지가 확대된 상태면 눈에 보이는 Drag가 일어요...
                        // While zoomed in, a drag pans the image and never turns the page.
                        return true;
                    }

                    if (multiTouch) { //멀티 터치가 감지가 되었으니 페이지 이동은 막음. 이 조건문을 여기에 두어야 페이지 이동의 경우만 멀티터치를 무시한다.
                        multiTouch = false;
                        return true;
                    }

                    //터치의 끝 좌표를 구한다.
                    int moveit = x;
                    int movey = y;
                    // Horizontal and vertical travel. A swipe turns the page only when horizontal
                    // travel is larger: (100,100) to (300,150) gives 200 against 50.
                    int movedx = Math.abs(touchDownX - moveit);
                    int movedy = Math.abs(touchDownY - movey);

                    //하향 스크롤은 아직 무시한다.

                    if (multiTouch) { //멀티 터치가 감지가 되었으니 페이지 이동은 막음. 이 조건문을 여기에 두어야 페이지 이동의 경우만 멀티터치를 무시한다.
                        multiTouch = false;
                        return true;
                    }

                    //페이지 보기 모드에 따라 어떤 방향으로 움직이면 페이지가 이동하나?
                    if (pageMode == 1) {
                        // In two-page mode a rightward swipe runs the same steps as a tap in the
                        // left zone, and a leftward swipe the same steps as the right zone.
                        if (touchDownX < moveit && movedx > movedy) {
                            int targetPage = currentPage;
                            boolean isFirstPage = false;

                            //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                            if (bookData.twoPage) {
                                //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                if (targetPage >= bookData.pages.size() - 2) {
                                    isFirstPage = true;
                                } else {
                                    targetPage += 2;
                                }

                                if (targetPage > bookData.pages.size() - 2) {
                                    if (bookData.pages.size() % 2 == 0) { //두페이지 보기일때 페이지가 2의 배수가 아닐때 제일 마지막 페이지를 보여주기 위해,
                                        targetPage = bookData.pages.size() - 2;
                                    } else {
                                        targetPage = bookData.pages.size() - 1;
                                    }
                                }
                            }

                            else {
                                if (targetPage == 0) { //이전페이지 날라가니깐
                                    Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                    return true;
                                } else if (targetPage > 0) {
                                    targetPage -= 2;
                                }

                                if (targetPage < 0) {
                                    targetPage += 1;
                                }
                            }

                            currentPage = targetPage;
                            activity.showPage(targetPage, isFirstPage);
                            return true;
                        }
                        else if (touchDownX > moveit && movedx > movedy) {
                            int targetPage = currentPage;
                            boolean isFirstPage = false;

                            //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                            if (bookData.twoPage) {
                                if (targetPage == 0) { //이전페이지 날라가니깐
                                    Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                    return true;
                                } else if (targetPage > 0) {
                                    targetPage -= 2;
                                }

                                if (targetPage < 0) {
                                    targetPage += 1;
                                }
                            }

                            else {
                                //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                if (targetPage >= bookData.pages.size() - 2) {
                                    isFirstPage = true;
                                } else {
                                    targetPage += 2;
                                }

                                if (targetPage > bookData.pages.size() - 2) {
                                    if (bookData.pages.size() % 2 == 0) { //두페이지 보기일때 페이지가 2의 배수가 아닐때 제일 마지막 페이지를 보여주기 위해,
                                        targetPage = bookData.pages.size() - 2;
                                    } else {
                                        targetPage = bookData.pages.size() - 1;
                                    }
                                }
                            }

                            currentPage = targetPage;
                            activity.showPage(targetPage, isFirstPage);
                        }
                    }

                    else {
                        //한방향모드일때는 여기서 처리하면 됨.
                        if (touchDownX < moveit && movedx > movedy) {
                            // Single-page swipes step by one page and mirror the single-page tap
                            // zones: rightward matches the left third, leftward the right third.
                            int targetPage = currentPage;
                            boolean isFirstPage = false;

                            //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                            if (bookData.twoPage) {
                                //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                if (targetPage >= bookData.pages.size() - 1) {
                                    isFirstPage = true;
                                } else {
                                    targetPage += 1;
                                }
                            }
                            else {
                                if (targetPage == 0) { //이전페이지 날라가니깐
                                    Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                    return true;
                                } else if (targetPage > 0) {
                                    targetPage -= 1;
                                }
                            }

                            currentPage = targetPage;
                            activity.showPage(targetPage, isFirstPage);
                            return true;
                        }
                        else if (touchDownX > moveit && movedx > movedy) {
                            int targetPage = currentPage;
                            boolean isFirstPage = false;

                            //두페이지 모드라면 이동할 곳의 페이지 번호를 구한다.
                            if (bookData.twoPage) {
                                if (targetPage == 0) { //이전페이지 날라가니깐
                                    Toast.makeText(activity, "책의 처음입니다. 반대 방향으로 읽어주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                                    return true;
                                } else if (targetPage > 0) {
                                    targetPage -= 1;
                                }
                            }

                            else {
                                //유지할 컨텐츠가 없엉! 단 다음 페이지가 존재한다면 다음 페이지로 넘어간다.
                                if (targetPage >= bookData.pages.size() - 1) {
                                    isFirstPage = true;
                                } else {
                                    targetPage += 1;
                                }
                            }

                            currentPage = targetPage;
                            activity.showPage(targetPage, isFirstPage);
                            return true;
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) { //페이지 넘길때 금지된 구간을 넘어갈 때 예외처리
        }

        // Reached for presses, moves, swipes that are not mainly horizontal, and any exception
        // thrown while computing or showing a page, which the catch above swallows.
        return false;
    }

    /**
     * Set by createComicDirectory in the one-argument constructor; every image and HTML path is
     * built from it.
     */
    private String comicDirectory = "";
}
