#!/usr/bin/env python3
"""A stand-in for Threads' web servers, for trying the program here: not Threads itself.

Run: python3 stubs/threads_server.py PORT. It listens on 127.0.0.1:PORT and is reached as the JVM's
HTTP proxy (java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ... http://www.threads.com/...).
Its posts come from posts.json beside it:
  /@USER/post/CODE, /t/CODE  the post's page: meta description and og:image, and the post inside
                             thread_items in a <script type="application/json"> blob; an unknown code,
                             or a login_for_browsers post asked for without the crawler user agent,
                             gets the login page
  /share/ID                  302 to the page of the post with that share id
  /media/NAME                a file of media/, on the stand-in's own address
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'posts.json'), encoding='utf-8') as f:
    POSTS = json.load(f)

LOGIN_PAGE = '<!DOCTYPE html><html><head><title>Threads &#x2022; Log in</title></head><body>Log in to see this.</body></html>'


def media(entry, base):
    obj = {'image_versions2': {'candidates': [{'url': base + entry['image']}]}} if 'image' in entry else {}
    if 'videos' in entry:
        obj['video_versions'] = [dict(video, url=base + video['url']) for video in entry['videos']]
    return obj


def post_page(post, base):
    obj = media(post, base)
    obj.update(pk=post['pk'], id=post['pk'] + '_' + post['user_pk'], code=post['code'], caption={'text': post['caption']},
               user={'username': post['user'], 'pk': post['user_pk'], 'id': post['user_pk'],
                     'profile_pic_url': base + '/media/poster.jpg'})
    if 'carousel' in post:
        obj['carousel_media'] = [media(entry, base) for entry in post['carousel']]
    # The page reader skips a blob holding '<', as a browser page escapes it in JSON.
    blob = json.dumps({'data': {'thread_items': [{'post': obj}]}}).replace('<', '\\u003c')
    return ('<!DOCTYPE html><html><head><title>@%s on Threads</title>'
            '<meta name="description" content="%s"><meta property="og:image" content="%s"></head>'
            '<body><script type="application/json" data-sjs>%s</script></body></html>'
            % (html.escape(post['user']), html.escape(post['caption']), html.escape(base + post['image']), blob))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = urlsplit(self.path).path.strip('/').split('/')
        base = 'http://%s:%d' % self.server.server_address[:2]
        if len(parts) == 2 and parts[0] == 'share':
            post = next((p for p in POSTS if p.get('share') == parts[1]), None)
            if post is None:
                return self.reply(404, 'text/plain', b'no such share link')
            self.send_response(302)
            self.send_header('Location', '/@%s/post/%s' % (post['user'], post['code']))
            self.send_header('Content-Length', '0')
            return self.end_headers()
        if len(parts) == 2 and parts[0] == 'media':
            path = os.path.join(HERE, 'media', os.path.basename(parts[1]))
            if not os.path.isfile(path):
                return self.reply(404, 'text/plain', b'no such media')
            with open(path, 'rb') as f:
                return self.reply(200, 'video/mp4' if path.endswith('.mp4') else 'image/jpeg', f.read())
        if (len(parts) == 3 and parts[1] == 'post') or (len(parts) == 2 and parts[0] == 't'):
            post = next((p for p in POSTS if p['code'] == parts[-1]), None)
            crawler = 'Googlebot' in self.headers.get('User-Agent', '')
            if post is None or (post.get('login_for_browsers') and not crawler):
                return self.reply(200, 'text/html; charset=utf-8', LOGIN_PAGE.encode())
            return self.reply(200, 'text/html; charset=utf-8', post_page(post, base).encode())
        self.reply(404, 'text/plain', b'not found')

    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
