/*
 * Takes a link opened from outside the app and passes it to MainActivity, then finishes itself.
 * When the link names an article, collection or youtube page, the text after the underscore goes
 * in the "id" extra with an empty "menu"; any other link opens MainActivity plainly. No data
 * string starts nothing.
 */
package com.ixtadex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutsideLinkHandler extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String data = getIntent().getDataString();
		if(data != null)
		{
			// find matches anywhere in the link, so ".../article_123.html" gives group 2 as "123".
			Pattern pat = Pattern.compile("(article|collection|youtube)_(.+)[.]html");
			Matcher mat = pat.matcher(data);
			if(mat.find())
			{
				Intent intent = new Intent(this, MainActivity.class);

				intent.putExtra("menu", "");
				intent.putExtra("id", mat.group(2));

				startActivity(intent);
			}
			else
				startActivity(new Intent(this, MainActivity.class));
		}

		//Close this activity
		finish();
	}
}
