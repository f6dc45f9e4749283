package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.BriraRix.Host;
import com.BriraRix.R;
import com.BriraRix.scene.WidgetGroup;
import com.BriraRix.stubs.SystemPart;

/**
 * In the server's typed-text window (0x0F), tapping the edit box opens the Android
 * form (InputDialog) and the typed text lands in the box, which the window sends (561); the
 * read-only password box runs script 5: the input form (InputBox) with the script's title, hidden
 * text and length limit, and the box shows stars while it holds the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypedTextTest {
	@Test
	public void editBoxFormAndScriptInputBox() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "typing01", "Typer");
		Sys.tap(host, "菜单");
		Sys.tap(host, "系统");
		assertTrue(Sys.shows(host, "输入", 5000));
		Sys.tap(host, "输入");
		assertTrue("typed-text window from the server", Sys.shows(host, "提交签名", 5000));
		WidgetGroup window = (WidgetGroup) Sys.get(Sys.find("提交签名"), "widget");
		SystemPart.State st = SystemPart.get().state("Typer");

		Object signature = window.findChildById(2);
		host.tapOn(signature);
		host.type("旅行者之歌");
		assertEquals("旅行者之歌", Sys.get(signature, "name"));
		Sys.tap(host, "提交签名");
		assertTrue(host.waitFor(3000, () -> "旅行者之歌".equals(st.signature)));
		assertTrue(Sys.shows(host, "签名已保存：旅行者之歌", 3000));
		Sys.tap(host, "确定");

		Object password = window.findChildById(4);
		host.tapOn(password);
		host.idle();
		TextView title = host.activity.findViewById(R.id.title);
		assertNotNull("script 5's input form", title);
		assertEquals("密码", title.getText().toString());
		EditText input = host.activity.findViewById(R.id.input);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType() & InputType.TYPE_MASK_VARIATION);
		host.type("secret123");
		assertEquals("cut to the script's 8 characters", "secret12", Sys.get(password, "name"));
		assertEquals("shown as stars", "********", Sys.get(Sys.get(password, "firstChild"), "name"));
		Sys.tap(host, "提交密码");
		assertTrue(host.waitFor(3000, () -> "secret12".equals(st.password)));
		host.shot("system_typed");
	}
}
